/*
 * Supplies the USB printer module to React Native: each createNativeModules call builds a new
 * UsbPrinterModule on the context it is given, and the package supplies no view managers.
 */
package com.privevia.usb

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [UsbPrinterModule] with React Native; the module adds no views. */
class UsbPrinterPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(UsbPrinterModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
