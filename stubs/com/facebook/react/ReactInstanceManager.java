// Stand-in for React Native's ReactInstanceManager (the runtime is not served here):
// its React context wraps the application, so native modules work wherever it is asked for.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(Application application) {
        reactContext = new ReactApplicationContext(application);
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }
}
