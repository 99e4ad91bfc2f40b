package com.elsario.popup;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.utils.OnOneOffClickListener;

/*
this class manages the popup that asks for a message to send to the dispatcher
 */

public class MessagePopUp {

    public Dialog dialog;
    private PopUpCallbackListener popUpCallbackListener;
    private MainActivity mainActivity;

    /**
     * Shown during construction. Back or an outside touch closes it without calling the listener.
     */
    public MessagePopUp(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_send_message);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        manageMessagePopUp();

        dialog.show();
    }

    /**
     * Cancel and send both close the popup.
     */
    private void manageMessagePopUp() {

        final EditText etMessage = (EditText) dialog.findViewById(R.id.et_message);

        //if the user presses cancel then dismiss the popup
        View btCancel = dialog.findViewById(R.id.bt_cancel);
        btCancel.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                dialog.dismiss();
            }
        });

        //if the user presses send then return the message sent as a String to the listener
        View btSend = dialog.findViewById(R.id.bt_send);
        btSend.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onOneOffClick(View view) {
                // Empty text closes the popup without a callback. Otherwise the listener must
                // already be set, because it is called without a null check.
                if (!etMessage.getText().toString().equals("")) {
                    popUpCallbackListener.onNewPopUpData(etMessage.getText().toString());
                }
                dialog.dismiss();
            }
        });

    }

    public void setListener(PopUpCallbackListener listener) {
        popUpCallbackListener = listener;
    }

    public interface PopUpCallbackListener {
        public void onNewPopUpData(String message);
    }

}
