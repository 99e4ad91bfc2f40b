/*
 * Stand-in for the SlideDateTimePicker library (com.github.jjobes.slidedatetimepicker), which is
 * not served: a dialog with the platform's date and time pickers that hands the chosen moment to
 * the listener, or tells it that the user cancelled.
 */
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    public static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final boolean is24HourTime;
    private final Date initialDate;

    private SlideDateTimePicker(Builder builder) {
        fragmentManager = builder.fragmentManager;
        listener = builder.listener;
        is24HourTime = builder.is24HourTime;
        initialDate = builder.initialDate == null ? new Date() : builder.initialDate;
    }

    public void show() {
        PickerDialogFragment fragment = new PickerDialogFragment();
        fragment.picker = this;
        fragment.show(fragmentManager, TAG);
    }

    public static class PickerDialogFragment extends DialogFragment {

        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(picker.initialDate);

            final DatePicker datePicker = new DatePicker(getActivity());
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
            final TimePicker timePicker = new TimePicker(getActivity());
            timePicker.setIs24HourView(picker.is24HourTime);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);

            // Date and time pickers are stacked in one scrollable AlertDialog here, whereas the
            // library shows them on sliding tabs.
            return new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.clear();
                        chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        picker.listener.onDateTimeSet(chosen.getTime());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picker.listener.onDateTimeCancel();
                    }
                })
                .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            picker.listener.onDateTimeCancel();
        }
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private boolean is24HourTime;
        private Date initialDate;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            this.is24HourTime = is24HourTime;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }
}
