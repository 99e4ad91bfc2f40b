/*
 * Shows a non-cancelable bottom dialog with a title, a positive button and an optional negative
 * button. The constructor shows it empty, and callers then fill it with setContents and attach
 * handlers with the two listener setters. A button click does not close the dialog by itself, so a
 * handler or the caller must call dismissPopUp.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.utils.OnOneOffClickListener;

public class MultiPurposePopUp {

    private Dialog dialog = null;

    public MultiPurposePopUp(MainActivity mainActivity) {

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_multi_purpose);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(false);

        dialog.show();

    }

    /**
     * A null negative label hides that button with GONE, so it takes no space and cannot be
     * clicked even if a listener is later set on it.
     */
    public void setContents(String title, String positive, String negative) {

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        Button btNegative = (Button) dialog.findViewById(R.id.bt_negative);
        if (negative != null) {
            btNegative.setText(negative);
        } else {
            btNegative.setVisibility(View.GONE);
        }

        Button btPositive = (Button) dialog.findViewById(R.id.bt_positive);
        btPositive.setText(positive);

    }

    public void setOnPositiveClickListener(OnOneOffClickListener listener) {
        Button btPositive = (Button) dialog.findViewById(R.id.bt_positive);
        btPositive.setOnClickListener(listener);
    }

    public void setOnNegativeClickListener(OnOneOffClickListener listener) {
        Button btNegative = (Button) dialog.findViewById(R.id.bt_negative);
        btNegative.setOnClickListener(listener);
    }

    public void dismissPopUp(){
        dialog.dismiss();
    }

}
