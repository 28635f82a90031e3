// Stand-in for React Native's host classes and its generated PackageList and entry point
// (see README: stubs/); only what this project calls.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** Holds the packages; [start] creates their native modules once, on one context. */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    for (reactPackage in packages) {
      for (module in reactPackage.createNativeModules(reactContext)) {
        reactContext.nativeModules[module.name] = module
      }
    }
    currentReactContext = reactContext
  }
}

/** The autolinked packages: none, as the front end's dependencies are not part of this project. */
class PackageList(application: Application) {
  /**
   * Returns a new empty list on every read, whereas React Native's generated PackageList returns
   * MainReactPackage followed by the autolinked packages.
   */
  val packages: MutableList<ReactPackage>
    get() = mutableListOf()
}

object ReactNativeApplicationEntryPoint {
  /** Loads no native libraries here; turns the New Architecture on. */
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
