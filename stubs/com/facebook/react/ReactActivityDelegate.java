// Stand-in for React Native's ReactActivityDelegate (the runtime and its renderer are not served here):
// loads the named component, through the Application's React Native host, into a plain root view
// that shows the component's name.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        // starts the application's runtime, as React Native does before it attaches the root view
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        TextView rootView = new TextView(activity);
        rootView.setText(mainComponentName);
        activity.setContentView(rootView);
    }
}
