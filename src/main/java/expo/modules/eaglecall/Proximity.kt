/*
 * Keeps one process-wide proximity wake lock that set(ctx, on) switches. Turning it on does
 * nothing when a lock is already held or the device lacks the level. Turning it off releases the
 * lock and clears it.
 */
package expo.modules.eaglecall

import android.content.Context
import android.os.PowerManager

/**
 * Proximity "screen off while on a call": a PROXIMITY_SCREEN_OFF_WAKE_LOCK
 * makes the PowerManager turn the screen off when the proximity sensor
 * detects the ear and back on when the phone leaves it.
 *
 * Released with RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY: if the sensor is still
 * covered, the screen stays off until the phone leaves the ear.
 */
object Proximity {
    /**
     * Null while off, after set(false), or on devices without the proximity level.
     */
    private var lock: PowerManager.WakeLock? = null

    fun set(ctx: Context, on: Boolean) {
        if (on) {
            if (lock?.isHeld == true) return
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Some devices lack the proximity wake lock level entirely —
            // the in-call screen simply stays on there.
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            lock = pm.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "eagle:call-proximity"
            ).apply {
                setReferenceCounted(false)
                // 14,400,000 ms. After expiry the lock is no longer held, so the next set(true)
                // creates a new one.
                acquire(4 * 60 * 60 * 1000L) // safety net like for the CPU lock
            }
        } else {
            // With no lock this does nothing.
            lock?.let { if (it.isHeld) it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
            lock = null
        }
    }
}
