/*
 * Hosts the React Native component named TelviVel, calling Customdialog.zyromodtoday with this
 * activity before the React host is set up.
 */
package com.telvivel

import android.os.Bundle
import com.dp.zyromod.today.Customdialog
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate, so it executes before the React view exists.
    Customdialog.zyromodtoday(this)
    // Saved instance state is deliberately not restored
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "TelviVel"

  /**
   * Fabric is enabled only when the new-architecture entry point reports it.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
