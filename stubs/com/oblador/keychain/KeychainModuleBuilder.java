// Stand-in for react-native-keychain's KeychainModuleBuilder (no served build holds it).
package com.oblador.keychain;

import com.facebook.react.bridge.ReactApplicationContext;

public class KeychainModuleBuilder {
    private ReactApplicationContext reactContext;

    public KeychainModuleBuilder withReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        return this;
    }

    public KeychainModule build() {
        return new KeychainModule(reactContext);
    }
}
