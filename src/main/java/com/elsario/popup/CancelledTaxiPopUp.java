/*
 * Shows a bottom-anchored notice from the popup_call_cancelled layout; its OK button, the back key
 * or an outside touch dismisses it.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.utils.OnOneOffClickListener;

public class CancelledTaxiPopUp
{
    private Dialog dialog;


    public CancelledTaxiPopUp(MainActivity mainActivity)
    {
        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_call_cancelled);

        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Cancelable both ways, so the OK button is not the only exit.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        manageCancelledCallPopUp();

        dialog.show();
    }


    private void manageCancelledCallPopUp()
    {
        Button btOk = (Button)dialog.findViewById(R.id.bt_ok);

        // Uses the shared one-off click listener type, like the other popups.
        btOk.setOnClickListener(new OnOneOffClickListener()
        {
            @Override
            public void onOneOffClick(View v) {
                dismissPopUp();
            }
        });
    }


    // Helper methods.
    public void dismissPopUp()
    {
        dialog.dismiss();
    }
}
