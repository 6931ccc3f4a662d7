package com.rendavia.iotty

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState means no saved view state is restored, even after
    // the process is recreated.
    super.onCreate(null)

     SplashScreen.show(this, true)

      // Allows layouts to mirror under right-to-left locales.
      I18nUtil.getInstance().allowRTL(this, true)

  }

  /**
   * Must match the component name registered in JavaScript through AppRegistry.
   */
  override fun getMainComponentName(): String =  "iotty"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag
   * [DefaultNewArchitectureEntryPoint.fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
