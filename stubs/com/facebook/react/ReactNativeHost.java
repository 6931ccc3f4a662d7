// Stand-in for React Native's ReactNativeHost (the runtime is not served here):
// hands out the application's one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

public class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    public ReactNativeHost(Application application) {
        this.application = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application);
        }
        return reactInstanceManager;
    }
}
