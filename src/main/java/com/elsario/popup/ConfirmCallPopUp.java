/*
 * Shows a bottom-anchored, non-cancelable call confirmation whose title depends on callType. The
 * cancel button dismisses it; the caller supplies the confirm action through
 * setOnConfirmClickListener after construction, once the dialog is already showing.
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

public class ConfirmCallPopUp
{
    private Dialog dialog;
    private MainActivity mainActivity;


    public ConfirmCallPopUp(MainActivity mainActivity, String callType)
    {
        this.mainActivity = mainActivity;

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_confirm_call);

        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Not cancelable, so only the cancel button or the caller's confirm action closes it.
        dialog.setCancelable(false);


        manageConfirmPopUp(callType);

        dialog.show();
    }


    private void manageConfirmPopUp(String callType)
    {
        Button btCancel = (Button)dialog.findViewById(R.id.bt_cancel);

        btCancel.setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v) {
                dismissPopUp();
            }
        });


        TextView tvMessageTitle = (TextView)dialog.findViewById(R.id.tv_title);

        // Compares with the localized "now" string resource; any other callType value shows the
        // second message.
        if(callType.equals(mainActivity.getResources().getString(R.string.now)))
        {
            tvMessageTitle.setText(mainActivity.getResources().getString(R.string.confirm_call_message));
        }
        else
        {
            tvMessageTitle.setText(mainActivity.getResources().getString(R.string.confirm_call_message2));
        }
    }




    // Helper methods.

    public void setOnConfirmClickListener(OnOneOffClickListener onOneOffClickListener)
    {
        // Until this is called, bt_confirm has no listener set by this class.
        Button btCallTaxi = (Button)dialog.findViewById(R.id.bt_confirm);

        btCallTaxi.setOnClickListener(onOneOffClickListener);
    }


    public void dismissPopUp()
    {
        dialog.dismiss();
    }
}
