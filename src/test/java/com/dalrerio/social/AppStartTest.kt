/*
 * Starts the app through Device as the launcher would and checks two things. MainActivity becomes
 * the React host's current activity. Back depends on the API level: on 30 the task moves to the
 * back and the activity stays, while on 35 the activity finishes.
 */
package com.dalrerio.social

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.console.Device

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val device = Device()

    @Test
    fun launcherStartsMainActivityWithTheModuleRegistered() {
        val activity = device.launch()
        assertEquals(activity, device.app.reactHost.currentActivity)
        // consumeCallAction gives null when no call action is waiting, as after a plain launcher
        // start.
        assertNull(device.call("consumeCallAction"))
    }

    @Test
    fun backMovesTheTaskBackOnApi30AndFinishesLater() {
        // Robolectric lets the static SDK_INT be overwritten, and the value holds until it is set
        // again, so the second launch sets 35 before it runs.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val old = device.launch()
        old.onBackPressed()
        assertFalse(old.isFinishing)
        assertTrue(shadowOf(old).isTaskMovedToBack)

        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        val current = device.launch()
        current.onBackPressed()
        assertTrue(current.isFinishing)
    }
}
