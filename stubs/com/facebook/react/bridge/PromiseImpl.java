// Stand-in for React Native's PromiseImpl (the runtime is not served here):
// settles through the resolve or the reject callback.
package com.facebook.react.bridge;

public class PromiseImpl {
    private final Callback resolve;
    private final Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    public void resolve(Object value) {
        resolve.invoke(value);
    }

    public void reject(String code, String message) {
        reject.invoke(code, message);
    }
}
