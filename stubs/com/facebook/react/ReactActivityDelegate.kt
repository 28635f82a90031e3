// Stand-in for React Native's ReactActivityDelegate (see README: stubs/); only what this project calls.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  val currentReactContext: ReactApplicationContext?
    get() = reactHost.currentReactContext

  open fun isFabricEnabled(): Boolean = false

  /** Starts the host and shows a root view that stands for the main component's surface. */
  fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }
}
