/*
 * Runs a foreground service for a connected call: it posts an ongoing-call notification and holds
 * a partial CPU wake lock. start() launches it with name and video extras, and stop() ends it.
 * Each onStartCommand makes sure the channel exists and rebuilds the notification. It then
 * promotes the service to the foreground and takes the wake lock unless one is already held.
 * onDestroy releases the lock, and swiping the task away stops the service.
 */
package expo.modules.eaglecall

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service kept alive for the duration of a connected call. It
 * keeps the process running while the screen is off and shows the ongoing
 * call notification.
 *
 * Started with start() and ended with stop(). START_NOT_STICKY and the
 * finite wake-lock timeout keep a leaked service from holding the device
 * awake indefinitely.
 */
class OngoingCallService : Service() {

    /**
     * Taken after the first successful foreground start and released in onDestroy.
     */
    private var cpuLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null intent yields the name "Eagle" and a voice call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra(EXTRA_NAME) ?: "Eagle"
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false
        ensureChannel(this)

        val notification = buildNotification(name, video)
        // The microphone and camera service types date from API 30. Below that, type 0 is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            // Camera type only counts when the permission is actually in hand.
            if (video && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            types
        } else 0

        // If the foreground start throws, the service stops itself without taking the wake lock.
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, notification, type)
        } catch (_: Exception) {
            // The foreground start was refused; don't crash the host.
            stopSelf()
            return START_NOT_STICKY
        }
        acquireCpu()
        return START_NOT_STICKY
    }

    /**
     * Repeated starts reuse a held lock. Because it is not reference-counted, one release frees it
     * however many times it was acquired. The timeout is 4×60×60×1000 = 14,400,000 ms, and once it
     * expires the next start acquires a fresh lock.
     */
    private fun acquireCpu() {
        val existing = cpuLock
        if (existing != null && existing.isHeld) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eagle:call-cpu").apply {
            setReferenceCounted(false)
            acquire(4 * 60 * 60 * 1000L) // safety net: 4h max
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The task was swiped away: end the service with it.
        stopSelf()
    }

    /**
     * The isHeld check skips a lock whose 4-hour timeout has already run out.
     */
    override fun onDestroy() {
        val lock = cpuLock
        if (lock != null && lock.isHeld) lock.release()
        cpuLock = null
        super.onDestroy()
    }

    private fun buildNotification(name: String, video: Boolean): Notification {
        // Tapping the notification returns to the app.
        val openIntent = (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The request code comes from hashing a constant string, so every build updates the same
        // PendingIntent. FLAG_IMMUTABLE meets the mutability requirement of API 31 and later.
        val content = PendingIntent.getActivity(
            this,
            "ongoing-call".hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // getIdentifier returns 0 when no drawable with that name exists, and that triggers the
        // fallback below.
        val iconId = resources.getIdentifier("notification_icon", "drawable", packageName)
        // setWhen(now) plus setUsesChronometer makes the notification count up from build time, so
        // every onStartCommand restarts the displayed timer.
        return NotificationCompat.Builder(this, CHANNEL)
            // Dedicated notification icon, falling back to the app icon if
            // the resource is missing.
            .setSmallIcon(if (iconId != 0) iconId else applicationInfo.icon)
            .setContentTitle(name)
            .setContentText(if (video) "Ongoing video call" else "Ongoing voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFFD4A72C.toInt())
            .setOngoing(true)
            .setUsesChronometer(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(content)
            .build()
    }

    companion object {
        private const val CHANNEL = "ongoing_calls"
        /**
         * NOTIF_ID is fixed, so repeated starts replace the same notification.
         */
        private const val NOTIF_ID = 4712
        private const val EXTRA_NAME = "eagle_ongoing_name"
        private const val EXTRA_VIDEO = "eagle_ongoing_video"

        fun start(ctx: Context, name: String, video: Boolean) {
            val intent = Intent(ctx, OngoingCallService::class.java).apply {
                putExtra(EXTRA_NAME, name)
                putExtra(EXTRA_VIDEO, video)
            }
            try {
                ContextCompat.startForegroundService(ctx, intent)
            } catch (_: Exception) {
                // Background-start restriction: the call goes on without the
                // foreground service.
            }
        }

        fun stop(ctx: Context) {
            // stopService is a no-op if the service never started, so it is
            // always safe.
            ctx.stopService(Intent(ctx, OngoingCallService::class.java))
        }

        /**
         * Channels exist from API 26. An existing channel is left alone, so its settings apply
         * only on first creation.
         */
        private fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL) != null) return
            // Low importance, silent and without vibration.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Ongoing calls",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Shown while you are on an Eagle call"
                    setSound(null, null)
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            )
        }
    }
}
