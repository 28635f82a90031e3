/*
 * Drives UsbPrinterModule through the app's own React host, using Robolectric's shadow USB manager
 * for listing, permission, printing and rejection codes. Each test attaches fake devices, gets the
 * module by its name in startHost, and reads settled promises through RecordedPromise. The
 * ClaimedConnection shadow puts every claimed interface into the shared claimed queue, so a test
 * can read the exact bytes the module sent. Calls that settle later run on a second thread, or are
 * finished by idling the main looper.
 */
package com.privevia.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants.USB_CLASS_PRINTER
import android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.privevia.MainApplication
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** The front end's calls on UsbPrinter, reached through the started app's host. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterModuleTest.ClaimedConnection::class])
class UsbPrinterModuleTest {

    /** Hands each claimed connection to the test, and closes its pipe only once the test has read it. */
    @Implements(UsbDeviceConnection::class)
    class ClaimedConnection : ShadowUsbDeviceConnection() {
        /**
         * Records the interface together with this shadow after the real claim, so the test sees
         * which interface the module chose and can read that connection's output.
         */
        @Implementation
        override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean =
            super.claimInterface(intf, force).also { claimed.put(intf to this) }

        /**
         * Before releasing, sleeps one millisecond at a time while written bytes are still unread,
         * for at most 5000 tries (about five seconds). This keeps the release that follows a write
         * from racing the test's read, and a test that never reads still finishes.
         */
        @Implementation
        override fun releaseInterface(intf: UsbInterface): Boolean {
            var waited = 0
            while (outgoingDataStream.available() > 0 && waited++ < 5000) Thread.sleep(1)
            return super.releaseInterface(intf)
        }
    }

    /** Settles as "resolved value" or "rejected code". */
    class RecordedPromise : Promise {
        /**
         * Starts as the string "pending", so a promise resolved with null can be told apart from
         * one that never settled.
         */
        var outcome: Any? = "pending"
        override fun resolve(value: Any?) { outcome = value }
        override fun reject(code: String, message: String?) { outcome = "rejected $code" }
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    }

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private lateinit var module: UsbPrinterModule

    @Before
    fun startHost() {
        // The queue lives in the companion and outlasts each test, so claims left by an earlier
        // test are dropped first.
        claimed.clear()
        app.reactHost.start()
        module = app.reactHost.currentReactContext!!.getNativeModule("UsbPrinter") as UsbPrinterModule
    }

    /**
     * Each interface has one 512-byte bulk endpoint. Addresses 0x01 and 0x02 have the direction
     * bit 0x80 clear and so are OUT, while 0x81 is IN.
     */
    private fun iface(id: Int, interfaceClass: Int, address: Int) = UsbInterface(id, 0, "i$id", interfaceClass, 1, 2)
        .apply { setEndpoints(arrayOf(UsbEndpoint(address, USB_ENDPOINT_XFER_BULK, 512, 0))) }

    private fun attach(name: String, productName: String?, permitted: Boolean, vararg interfaces: UsbInterface): UsbDevice {
        val configuration = UsbConfiguration(1, "c", 0x80, 50).apply { setInterfaces(interfaces) }
        // Vendor 1155 and product 22304 make up the key usb:1155:22304 that KEY names, and every
        // device built here shares them.
        val device = UsbDevice.Builder(name, 1155, 22304, 0, 0, 0, "Maker", productName, "1.0",
            arrayOf(configuration), "SN1", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
        return device
    }

    // A vendor-class bulk OUT interface first, then the printer-class one.
    private fun printer(permitted: Boolean = true) = attach("/dev/bus/usb/001/002", "Receipt Printer", permitted,
        iface(0, USB_CLASS_VENDOR_SPEC, 0x02), iface(1, USB_CLASS_PRINTER, 0x01))

    /**
     * Runs the call on a new promise and returns its outcome at once, so it suits only calls that
     * settle before they return.
     */
    private fun call(block: (Promise) -> Unit) = RecordedPromise().also(block).outcome

    @Test
    fun listsEachDeviceWithItsKeyNameAndIds() {
        printer()
        // A device with a null product name is listed under its path, which sorts first because
        // '/' comes before 'R'.
        attach("/dev/bus/usb/001/003", null, true)

        @Suppress("UNCHECKED_CAST")
        val devices = (call { module.list(it) } as List<Map<String, Any?>>).sortedBy { it["name"] as String }
        assertEquals(listOf("/dev/bus/usb/001/003", "Receipt Printer"), devices.map { it["name"] })
        assertEquals(listOf("usb:1155:22304", "usb:1155:22304"), devices.map { it["key"] })
        assertEquals(listOf(1155, 22304), listOf(devices[0]["vendorId"], devices[0]["productId"]))
    }

    @Test
    fun hasPermissionFollowsTheGrant() {
        assertEquals(false, call { module.hasPermission(KEY, it) })
        val device = printer()
        assertEquals(true, call { module.hasPermission(KEY, it) })
        shadowOf(usbManager).revokePermission(device, app.packageName)
        assertEquals(false, call { module.hasPermission(KEY, it) })
    }

    @Test
    fun requestPermissionResolvesWithTheUsersAnswer() {
        assertEquals("rejected USB_NOT_FOUND", call { module.requestPermission(KEY, it) })
        val device = printer(permitted = false)

        // Plays the system: the module's own PendingIntent comes back with the answer filled in.
        fun answer(granted: Boolean): Any? {
            val promise = RecordedPromise().also { module.requestPermission(KEY, it) }
            if (granted) usbManager.grantPermission(device)
            val intent = Intent("com.privevia.USB_PERMISSION").setPackage(app.packageName)
            // FLAG_NO_CREATE returns only an existing PendingIntent, so the !! checks that the
            // module registered one for this action and package with request code 0. The sent
            // intent fills in the device and the answer.
            PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE)!!.send(app, 0,
                Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            assertEquals("pending", promise.outcome)
            // The promise stays pending until the main looper runs the receiver, and idling the
            // looper delivers the answer.
            shadowOf(Looper.getMainLooper()).idle()
            return promise.outcome
        }
        assertEquals(false, answer(granted = false))
        assertEquals(true, answer(granted = true))
        assertEquals(true, call { module.requestPermission(KEY, it) })
    }

    @Test
    fun printsLargePayloadWholeOverThePrinterInterface() {
        // Each byte is the index times 31, cut to a byte: index 9 gives 279, which becomes 23. Any
        // reordering therefore shows up in the comparison.
        val data = ByteArray(40_000) { (it * 31).toByte() }
        printer()
        val promise = RecordedPromise()
        // The print runs on its own thread because its writes go into the connection's pipe, which
        // only this test thread reads.
        val job = thread { module.printBase64(KEY, Base64.encodeToString(data, Base64.DEFAULT), promise) }

        // Waits up to ten seconds for the claim. The printer-class interface must be chosen over
        // the vendor-class interface listed before it.
        val (claimedInterface, connection) = claimed.poll(10, TimeUnit.SECONDS)!!
        assertEquals(USB_CLASS_PRINTER, claimedInterface.interfaceClass)
        assertArrayEquals(data, connection.outgoingDataStream.readNBytes(data.size))
        job.join()
        assertEquals(null, promise.outcome)
    }

    @Test
    fun printRejectsAsTheCodeSays() {
        assertEquals("rejected USB_NOT_FOUND", call { module.printBase64(KEY, "", it) })
        val device = printer(permitted = false)
        assertEquals("rejected USB_NO_PERMISSION", call { module.printBase64(KEY, "", it) })
        usbManager.grantPermission(device)
        assertEquals(null, call { module.printBase64(KEY, "", it) })
        assertEquals("rejected USB_PRINT", call { module.printBase64(KEY, "not base64!", it) })

        // This device uses the printer's path, so its entry replaces the printer under the same
        // key. Its only endpoint is IN, which leaves no bulk OUT endpoint to write to.
        attach("/dev/bus/usb/001/002", "Scanner", true, iface(0, USB_CLASS_PRINTER, 0x81))
        assertEquals("rejected USB_NO_ENDPOINT", call { module.printBase64(KEY, "", it) })
    }

    companion object {
        const val KEY = "usb:1155:22304"
        /**
         * Kept in the companion because Robolectric, not the test, creates the shadow instances,
         * so this static queue is where the two meet.
         */
        val claimed = LinkedBlockingQueue<Pair<UsbInterface, ShadowUsbDeviceConnection>>()
    }
}
