package com.dalvavex.szt.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.WindowManager;

/** Window and key handling shared by the face screens. */
public class App {

    /**
     * Whether the face screens take the key before the Activity does: they take none, so Back
     * reaches the Activity's own onBackPressed.
     */
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        return false;
    }

    /** keepScreenOn true (screen in front): the screen does not lock while it shows; false lets it lock again. */
    public static void setLockScreenAndPattern(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
