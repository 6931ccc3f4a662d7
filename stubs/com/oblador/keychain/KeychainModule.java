// Stand-in for react-native-keychain's KeychainModule (no served build holds it): keeps internet
// credentials per server in the app's private preferences, where the real one encrypts them with the
// Android keystore; the options (an authentication prompt) are not used.
package com.oblador.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

public class KeychainModule {
    private final SharedPreferences preferences;

    KeychainModule(ReactApplicationContext reactContext) {
        preferences = reactContext.getSharedPreferences("keychain", Context.MODE_PRIVATE);
    }

    public void setInternetCredentialsForServer(String server, String username, String password,
                                                WritableMap options, PromiseImpl promise) {
        boolean saved = preferences.edit()
                .putString(server + ":username", username)
                .putString(server + ":password", password)
                .commit();
        if (saved) {
            promise.resolve(server);
        } else {
            promise.reject("E_KEYCHAIN", "Could not keep the credentials for " + server);
        }
    }

    public void getInternetCredentialsForServer(String server, WritableMap options, PromiseImpl promise) {
        String password = preferences.getString(server + ":password", null);
        if (password == null) {
            promise.resolve(false);
            return;
        }
        WritableMap credentials = Arguments.createMap();
        credentials.putString("username", preferences.getString(server + ":username", null));
        credentials.putString("password", password);
        promise.resolve(credentials);
    }
}
