// Stand-in for React Native's I18nUtil (the runtime is not served here):
// keeps whether right-to-left layouts are allowed in the app's shared preferences.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

public class I18nUtil {
    public static final String PREFERENCES = "I18nUtil";
    public static final String KEY_ALLOW_RTL = "allowRTL";
    private static final I18nUtil INSTANCE = new I18nUtil();

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

    public void allowRTL(Context context, boolean allowRTL) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ALLOW_RTL, allowRTL).apply();
    }
}
