/*
 * Builds the app's React Native host lazily from the autolinked package list plus the USB printing
 * package. It loads React Native when the process starts, so the host is ready before any activity
 * asks for it.
 */
package com.privevia

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.privevia.usb.UsbPrinterPackage

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // Created on first access only; later reads reuse the same host.
    getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              // Native module for sending raw print bytes to the printer over USB.
              add(UsbPrinterPackage())
            })
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
