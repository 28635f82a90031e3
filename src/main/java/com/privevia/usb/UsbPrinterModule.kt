/*
 * Exposes USB device listing, permission checks and requests, and raw printing to JavaScript as
 * promise-based methods. Devices are passed between calls as key strings built from vendor and
 * product IDs, and each call looks the key up again in the current device list, so no device
 * object or connection outlives a call. printBase64 rejects unless permission was granted first,
 * so callers are expected to list devices, then check or request permission, then print. Each
 * print opens, claims, writes, releases and closes the device within the one call.
 */
package com.privevia.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Native USB-printing module. Sends raw bytes over a claimed bulk OUT endpoint via
 * android.hardware.usb.UsbDeviceConnection.bulkTransfer(), in chunks of up to 16 KiB.
 *
 * Registered under the name UsbPrinter.
 */
class UsbPrinterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "UsbPrinter"

    /**
     * Fetched from the context on every access rather than cached.
     */
    private val usbManager: UsbManager
        get() = reactContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * For example, vendor 1208 and product 514 give "usb:1208:514"; two attached devices with the
     * same IDs get the same key.
     */
    private fun keyOf(d: UsbDevice): String = "usb:${d.vendorId}:${d.productId}"

    /**
     * Yields null when nothing matches; with duplicate keys, the first device in the list's
     * iteration order wins.
     */
    private fun deviceByKey(key: String): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { keyOf(it) == key }

    @ReactMethod
    fun list(promise: Promise) {
        try {
            val arr = Arguments.createArray()
            // An empty device list resolves an empty array.
            for (d in usbManager.deviceList.values) {
                val m = Arguments.createMap()
                m.putString("key", keyOf(d))
                // productName can be null, so the system device name is used instead.
                m.putString("name", d.productName ?: d.deviceName)
                m.putInt("vendorId", d.vendorId)
                m.putInt("productId", d.productId)
                arr.pushMap(m)
            }
            promise.resolve(arr)
        } catch (e: Exception) {
            promise.reject("USB_LIST", e.message, e)
        }
    }

    @ReactMethod
    fun hasPermission(key: String, promise: Promise) {
        // An unknown key resolves false rather than rejecting.
        val d = deviceByKey(key) ?: return promise.resolve(false)
        promise.resolve(usbManager.hasPermission(d))
    }

    @ReactMethod
    fun requestPermission(key: String, promise: Promise) {
        val d = deviceByKey(key) ?: return promise.reject("USB_NOT_FOUND", "Printer not connected")
        // Resolves at once when permission is already held, so no receiver or intent is created.
        if (usbManager.hasPermission(d)) return promise.resolve(true)

        // From Android 12 a PendingIntent must declare mutability; a mutable one lets the system
        // attach EXTRA_PERMISSION_GRANTED to the broadcast.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val permissionIntent =
            PendingIntent.getBroadcast(reactContext, 0, Intent(PERMISSION_ACTION).setPackage(reactContext.packageName), flags)

        // One-shot receiver: it unregisters itself on the first matching broadcast, so the promise
        // is settled once. Until that broadcast arrives, the promise stays pending.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != PERMISSION_ACTION) return
                try { reactContext.unregisterReceiver(this) } catch (_: Exception) {}
                promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        val filter = IntentFilter(PERMISSION_ACTION)
        // Android 13 and later require an export flag for receivers registered at runtime; not
        // exported limits delivery to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            reactContext.registerReceiver(receiver, filter)
        }
        usbManager.requestPermission(d, permissionIntent)
    }

    @ReactMethod
    fun printBase64(key: String, base64: String, promise: Promise) {
        try {
            val device = deviceByKey(key)
                ?: return promise.reject("USB_NOT_FOUND", "Printer not connected")
            if (!usbManager.hasPermission(device)) {
                return promise.reject("USB_NO_PERMISSION", "USB permission not granted")
            }

            // Find the printer's bulk OUT endpoint (prefer the printer class, fall back to any).
            var bestIface: UsbInterface? = null
            var bestEp: UsbEndpoint? = null
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                for (e in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(e)
                    if (ep.direction == UsbConstants.USB_DIR_OUT &&
                        ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                    ) {
                        // The first bulk OUT endpoint found is kept, and a later one replaces it
                        // only if its interface is printer class. If interface 0 is
                        // vendor-specific and interface 1 is printer class, interface 1 is chosen;
                        // among several printer-class endpoints, the last one wins.
                        if (bestEp == null || iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                            bestIface = iface
                            bestEp = ep
                        }
                    }
                }
            }
            val iface = bestIface ?: return promise.reject("USB_NO_ENDPOINT", "No bulk OUT endpoint on this device")
            // Not null here, because bestIface and bestEp are always assigned together.
            val ep = bestEp!!

            val conn: UsbDeviceConnection = usbManager.openDevice(device)
                ?: return promise.reject("USB_OPEN", "Could not open USB device")

            try {
                // Passing true detaches any kernel driver that holds the interface.
                if (!conn.claimInterface(iface, true)) {
                    return promise.reject("USB_CLAIM", "Could not claim USB interface")
                }
                // Malformed Base64 throws and is reported by the outer catch as USB_PRINT.
                val data = Base64.decode(base64, Base64.DEFAULT)
                var offset = 0
                while (offset < data.size) {
                    // 40000 bytes go out as 16384, 16384 and 7232 when each transfer sends its
                    // whole chunk.
                    val chunkLen = minOf(16384, data.size - offset)
                    // Times out after 5000 ms per chunk; returns the number of bytes sent, or a
                    // negative value on failure.
                    val sent = conn.bulkTransfer(ep, data, offset, chunkLen, 5000)
                    if (sent < 0) {
                        return promise.reject("USB_WRITE", "USB bulk transfer failed at offset $offset")
                    }
                    // Advances by the count actually sent, so a partial write resends the
                    // remainder on the next pass.
                    offset += sent
                }
                // Empty data skips the loop and resolves straight away.
                promise.resolve(null)
            } finally {
                // Runs on every exit, including the early returns above.
                conn.releaseInterface(iface)
                conn.close()
            }
        } catch (e: Exception) {
            promise.reject("USB_PRINT", e.message, e)
        }
    }

    companion object {
        /**
         * The PendingIntent and the IntentFilter must use this same action for the receiver to
         * fire.
         */
        private const val PERMISSION_ACTION = "com.privevia.USB_PERMISSION"
    }
}
