// Stand-in for React Native's DefaultReactActivityDelegate (the runtime is not served here).
// The fabric flag picks React Native's renderer, which the stand-in has not: it loads the same plain root view.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {

    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
