/*
 * Starts and stops an ongoing call and checks what comes with it. The foreground service must post
 * notification 4712 on channel ongoing_calls, with the right title and text. It must hold a CPU
 * wake lock and set keep-screen-on on the current activity. The foreground type depends on the
 * camera permission. A refused foreground start must make the service stop itself without a wake
 * lock.
 */
package expo.modules.eaglecall

import android.app.Notification
import android.content.pm.ServiceInfo
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.console.Device

@RunWith(RobolectricTestRunner::class)
class OngoingCallTest {
    private val device = Device()

    @Test
    fun startAndStopOngoingCall() {
        val activity = device.launch()
        // Clears wake locks taken so far, so getLatestWakeLock below can only give one the call
        // took.
        ShadowPowerManager.clearWakeLocks()
        device.call("startOngoingCall", "Ann", true)
        // single: the call must start exactly one service, which Device.settle created and started
        // from the foreground-start request.
        val service = device.services.values.single().get() as OngoingCallService
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(4712, shadowOf(service).lastForegroundNotificationId)
        assertEquals("ongoing_calls", notification.channelId)
        assertEquals("Ann", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Ongoing video call", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // Without the camera permission, even a video call gets only the microphone type; the next
        // test grants it.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        val cpu = ShadowPowerManager.getLatestWakeLock()
        assertTrue(cpu.isHeld)
        assertEquals("eagle:call-cpu", shadowOf(cpu).tag)
        // Checked with a bitwise and, since other window flags are set too.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        device.call("stopOngoingCall")
        // stopOngoingCall makes the service stop itself; settle then removes and destroys its
        // controller, so the map is empty.
        assertTrue(device.services.isEmpty())
        assertFalse(cpu.isHeld)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun videoCallWithCameraPermissionAddsTheCameraType() {
        shadowOf(device.app).grantPermissions(android.Manifest.permission.CAMERA)
        device.call("startOngoingCall", "Ann", true)
        val service = device.services.values.single().get() as OngoingCallService
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            service.foregroundServiceType,
        )
    }

    @Test
    fun refusedForegroundStartStopsTheServiceWithoutAWakeLock() {
        ShadowPowerManager.clearWakeLocks()
        // The first start command ran normally inside settle; startForeground is then made to
        // throw, and onStartCommand is called again to reach the failure path.
        device.call("startOngoingCall", "Ann", false)
        val service = device.services.values.single().get() as OngoingCallService
        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        // Cleared again after the first start, so a null latest lock shows the failed start took
        // none.
        ShadowPowerManager.clearWakeLocks()
        // startId 2 follows the 1 that Device.startService passed for the first start.
        service.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(null, ShadowPowerManager.getLatestWakeLock())
    }
}
