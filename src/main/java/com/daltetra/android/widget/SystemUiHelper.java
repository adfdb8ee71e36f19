package com.daltetra.android.widget;

import android.app.Activity;
import android.view.View;
import android.view.Window;

/**
 * Sets the system-UI flags of an activity's window. Called from onCreate, before the screen's
 * views exist, so it touches only the window's decor view.
 */
public class SystemUiHelper {

    /**
     * Asks for stable insets, so a layout that fits the system windows keeps the same padding
     * when the system bars or the keyboard come and go. A null activity (a fragment that is not
     * attached) is ignored.
     */
    public static void SetSystemUiFlags(Activity activity) {
        if (activity == null)
            return;
        Window window = activity.getWindow();
        if (window == null)
            return;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
