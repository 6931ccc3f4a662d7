/*
 * Application that creates one ReactNativeHost with itself and returns that same host on every
 * getReactNativeHost call.
 */
package com.rendavia.iotty

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost

class MainApplication : Application(), ReactApplication {
  private val host = ReactNativeHost(this)

  override fun getReactNativeHost(): ReactNativeHost = host
}
