/*
 * Opens a custom dialog that cannot be cancelled and fills its text view with license text fetched
 * on a background thread. The handler is bound to the main looper before the fetch thread starts,
 * because the thread posts its text update through it. When the constructor runs on the main
 * thread, the posted update cannot run until the constructor returns, by which time tvAgreement is
 * assigned.
 */
package com.elsario;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsario.https.RestClient;

public class LicenseAgreement {

    Context localContext;

    public Dialog dialog;
    public Button btAccept;
    public TextView tvAgreement;

    private Handler handler;

    public LicenseAgreement(Context context ){

        this.localContext=context;

        createHandler(localContext);

        getLicenseContentFromUrl();

        dialog = new Dialog(localContext, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.license_agreement);
        btAccept = (Button) dialog.findViewById(R.id.btAccept);
        tvAgreement=(TextView) dialog.findViewById(R.id.tvLine2);
        tvAgreement.setMovementMethod(new ScrollingMovementMethod());
        // Neither an outside touch nor the back button closes the dialog, and nothing in this
        // class dismisses it or gives btAccept a listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    private void getLicenseContentFromUrl(){

        Thread dataThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {



                            final String data = RestClient.getInstance().getRequest();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    tvAgreement.setText(data);

                                }
                            });


                        } catch (Exception e) {
                            // A failed fetch is only printed, so the agreement text stays as the
                            // layout set it.
                            e.printStackTrace();
                        }
                    }
                });

        dataThread.start();

    }

    public void createHandler(final Context context) {
        handler = new Handler(context.getMainLooper());
    }

    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }


}
