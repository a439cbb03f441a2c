/*
 * Checks the module's window and lock-screen functions on the activity Device launched. These
 * cover show-when-locked with turn-screen-on and keyguard dismissal. callScreenSetup must report
 * the first restriction for the device's maker and API level. openCallScreenSettings tries a
 * specific screen, falls back to app details, and reports false when neither opens. The proximity
 * wake lock is taken only where the device supports that level.
 */
package expo.modules.eaglecall

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import stubs.console.Device

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WindowFunctionsTest.RecordingKeyguard::class])
class WindowFunctionsTest {
    private val device = Device()

    /** Robolectric's keyguard keeps no record of a request without a callback; this one does. */
    @Implements(KeyguardManager::class)
    class RecordingKeyguard : ShadowKeyguardManager() {
        @Implementation
        override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
            requests += activity
        }

        // Shared across instances and tests, so a test clears it before use.
        companion object { val requests = mutableListOf<Activity>() }
    }

    @Test
    fun setShowWhenLockedSwitchesTheCurrentActivity() {
        val activity = shadowOf(device.launch())
        device.call("setShowWhenLocked", true)
        // Both show-when-locked and turn-screen-on follow the one argument.
        assertTrue(activity.showWhenLocked && activity.turnScreenOn)
        device.call("setShowWhenLocked", false)
        assertFalse(activity.showWhenLocked || activity.turnScreenOn)
    }

    @Test
    fun dismissKeyguardAsksForTheCurrentActivity() {
        val activity = device.launch()
        RecordingKeyguard.requests.clear()
        device.call("dismissKeyguard")
        assertSame(activity, RecordingKeyguard.requests.single())
    }

    @Test
    fun callScreenSetupReportsTheFirstRestriction() {
        // Build fields are static and outlive this test. The finally block restores the
        // manufacturer and sets SDK_INT to 35, not to a saved value.
        val maker = Build.MANUFACTURER
        try {
            // This device denies full-screen intents, which Android 14 and later check first.
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
            // At the run's default level, Xiaomi reports fsi first. At 33 the same maker reports
            // miui. Google at 33 has neither restriction, so the result is null.
            assertEquals("fsi", device.call("callScreenSetup"))
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
            assertEquals("miui", device.call("callScreenSetup"))
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Google")
            assertNull(device.call("callScreenSetup"))
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", maker)
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun openCallScreenSettingsTriesTheSpecificScreenFirst() {
        // true means a screen was started. Device only logs screens of other packages, so the last
        // log line names the settings action.
        assertEquals(true, device.call("openCallScreenSettings", "fsi"))
        assertEquals("activity ${Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT}", device.log.last())
    }

    @Test
    fun openCallScreenSettingsFallsBackToAppDetailsAndReportsFailure() {
        // checkActivities(true) makes starts of unresolved intents throw. Neither the miui screen
        // nor app details resolves, so the first call gives false.
        shadowOf(device.app).checkActivities(true)
        assertEquals(false, device.call("openCallScreenSettings", "miui"))
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${device.app.packageName}"))
        shadowOf(device.app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        // Once app details resolves, the fallback opens it and gives true, and the log shows its
        // action.
        assertEquals(true, device.call("openCallScreenSettings", "miui"))
        assertEquals("activity ${Settings.ACTION_APPLICATION_DETAILS_SETTINGS}", device.log.last())
    }

    @Test
    fun setProximityHoldsTheProximityLockWhereTheDeviceHasIt() {
        val power = shadowOf(device.app.getSystemService(PowerManager::class.java))
        ShadowPowerManager.clearWakeLocks()
        // Robolectric reports the proximity level as unsupported by default, so this request must
        // take no lock.
        device.call("setProximity", true)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        device.call("setProximity", true)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals("eagle:call-proximity", shadowOf(lock).tag)
        // false releases the same lock the true call took.
        device.call("setProximity", false)
        assertFalse(lock.isHeld)
    }
}
