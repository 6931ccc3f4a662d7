package com.rendavia.iotty;

import android.app.Activity;
import android.app.Dialog;

/**
 * Shows the launch screen as a dialog over the activity while the JS side starts.
 */
public class SplashScreen {

    public static void show(final Activity activity, final boolean fullScreen) {
        activity.runOnUiThread(() -> {
            Dialog splashDialog = new Dialog(activity, fullScreen
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar);
            splashDialog.setContentView(R.layout.launch_screen);
            splashDialog.setCancelable(false);
            splashDialog.show();
        });
    }
}
