/*
 * Static helpers over the system InputMethodManager: hiding the keyboard needs the window token of
 * a view, and toggling needs only a context.
 */
package com.elsario.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardManagement {

    /**
     * Hides the keyboard from whichever view of the activity has the focus.
     */
    public static void hide(Activity activity) {
        // Without a focused view the decor view still supplies a window token.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hide(activity, view);
    }

    public static void hide(Context context, View view) {
        // Flags 0 hides the keyboard however it was opened.
        inputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggle(Context context) {
        // Opens the keyboard when closed, even without an explicit request, and closes it when
        // open.
        inputMethodManager(context).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
