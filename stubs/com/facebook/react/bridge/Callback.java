// Stand-in for React Native's Callback (the runtime is not served here).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
