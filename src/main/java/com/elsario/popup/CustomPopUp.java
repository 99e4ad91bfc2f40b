/*
 * Builds and immediately shows a bottom-anchored dialog holding two buttons, an edit field and a
 * text view. It exposes them as public fields so the caller can set texts, visibility and click
 * handlers after construction.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsario.R;

public class CustomPopUp {

    public Button btLeft;
    public Button btRight;
    public EditText etAlert;
    public TextView tvAlert;
    public Dialog dialog;
    Context localContext;

    public CustomPopUp(Context context) {
        this.localContext = context;
        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_custom);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        btLeft = (Button) dialog.findViewById(R.id.bt_left);
        btRight = (Button) dialog.findViewById(R.id.bt_right);

        etAlert = (EditText) dialog.findViewById(R.id.et_alert);
        tvAlert = (TextView) dialog.findViewById(R.id.tv_alert);

        dialog.show();
    }

    /**
     * Switches the back button and outside touches together. For example, false keeps the dialog
     * open until the caller dismisses it through the public dialog field.
     */
    public void setCancelable(boolean bool) {
        dialog.setCancelable(bool);
        dialog.setCanceledOnTouchOutside(bool);
    }

}
