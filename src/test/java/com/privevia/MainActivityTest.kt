/*
 * Boots MainActivity under Robolectric and checks the start-up path it sets up: the application
 * class, the main component name, the Fabric flag, the root view and the registered USB module.
 */
package com.privevia

import android.view.ViewGroup
import com.privevia.usb.UsbPrinterModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity launched with the application from the manifest (README: start command). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsTheAppAndShowsPriveVia() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is MainApplication)

        val delegate = activity.reactActivityDelegate
        assertEquals("PriveVia", delegate.mainComponentName)
        assertTrue(delegate.isFabricEnabled())
        // The stubbed delegate's onCreate sets a FrameLayout tagged with the component name as the
        // content view, so this tag shows that onCreate ran with the right name.
        assertEquals("PriveVia", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
        assertTrue(delegate.currentReactContext!!.getNativeModule("UsbPrinter") is UsbPrinterModule)
    }
}
