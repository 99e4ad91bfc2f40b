/*
 * Shows a non-cancelable bottom dialog whose progress bar and seconds label count down from the
 * bundle's search time, one step per second. The timer only updates the display and does nothing
 * when it finishes. The dialog therefore stays open until a caller uses dismissPopUp, which
 * cancels the timer and then dismisses.
 */
package com.elsario.popup;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.ValueBundle;

/*
this class handles the popup that shows when the user presses the call button and the app is
searching for the driver
 */
public class SearchDriverPopUp {

    private Dialog dialog;
    private MainActivity mainActivity;
    private ValueBundle valueBundle;
    private CountDownTimer timer;

    public SearchDriverPopUp(MainActivity mainActivity, ValueBundle vb) {
        this.mainActivity = mainActivity;
        valueBundle = vb;

        dialog = new Dialog(mainActivity, R.style.ThemeDialogCustom);
        dialog.setContentView(R.layout.popup_search_driver);
        dialog.getWindow().getAttributes().windowAnimations = R.style.MyAlertDialogAnimation;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(false);

        manageSearchDriverPopUp();

        dialog.show();
    }

    private void manageSearchDriverPopUp() {

        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.search_driver_progress);
        final TextView tvProgress = (TextView) dialog.findViewById(R.id.tv_search_driver);

        //sets the timer value
        progressBar.setMax(valueBundle.getSearchTime());
        // MULTIPLY tints the bar's progress drawable with the app's yellow color.
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(mainActivity, R.color.taxifast_yellow), PorterDuff.Mode.MULTIPLY);
        // The label starts at the full search time; for example, 30 shows as 30''.
        tvProgress.setText(valueBundle.getSearchTime() + "''");

        timer = new CountDownTimer(valueBundle.getSearchTime() * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, so whole seconds are shown: 12400 ms left
                // gives 12. The bar falls from its maximum toward 0.
                progressBar.setProgress((int) millisUntilFinished / 1000);
                tvProgress.setText((int) millisUntilFinished / 1000 + "''");
            }

            public void onFinish() {

            }

        }.start();

    }

    /**
     * The timer is cancelled first, so no later tick updates views of a dismissed dialog.
     */
    public void dismissPopUp() {
        timer.cancel();
        dialog.dismiss();
    }

}
