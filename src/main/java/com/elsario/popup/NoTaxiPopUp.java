/*
 * Shows a bottom dialog saying no taxi is available. It closes through the OK button, the back
 * button, a touch outside it, or dismissPopUp.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.utils.OnOneOffClickListener;

/*
this class manages the popup which shows no taxi is available
 */

public class NoTaxiPopUp {

    private Dialog dialog;

    public NoTaxiPopUp(MainActivity mainActivity) {
        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_no_taxi);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        manageNoTaxiPopUp();

        dialog.show();
    }

    /**
     * Looks the button up in the dialog's content, so it must run after setContentView, as the
     * constructor does.
     */
    private void manageNoTaxiPopUp() {

        Button btOk = (Button) dialog.findViewById(R.id.bt_ok);

        btOk.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                dismissPopUp();
            }
        });
    }

    public void dismissPopUp() {
        dialog.dismiss();
    }

}
