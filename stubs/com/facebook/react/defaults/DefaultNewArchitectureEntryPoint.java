// Stand-in for React Native's DefaultNewArchitectureEntryPoint (the runtime is not served here):
// the new architecture is off until an app turns it on.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = false;
}
