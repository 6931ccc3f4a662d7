/*
 * Starts the app as a launcher would and checks what the launch leaves behind. The launch intent
 * resolves to MainActivity, which runs inside MainApplication and shows a full-screen dialog. Its
 * content reads "iotty", and React Native's i18n preferences allow right-to-left layout.
 */
package com.rendavia.iotty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.modules.i18nmanager.I18nUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartShowsSplashAndMainComponentAndAllowsRtl() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.getApplication() instanceof MainApplication);
        // SplashScreen.show posts through runOnUiThread, which runs at once on the main thread, so
        // the dialog is already showing when setup() returns.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The flag comes from the Theme_Black_NoTitleBar_Fullscreen theme, which SplashScreen
        // picks only when show is called with fullScreen true.
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ReactActivityDelegate stub makes a TextView holding the main component name the
        // content, so this reads the name MainActivity gives.
        assertEquals("iotty", ((TextView) content.getChildAt(0)).getText().toString());
        // The default is false, so this passes only if the launch wrote true under KEY_ALLOW_RTL.
        assertTrue(app.getSharedPreferences(I18nUtil.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(I18nUtil.KEY_ALLOW_RTL, false));
    }
}
