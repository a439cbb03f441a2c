/*
 * Posts one ringing notification per call. show creates the channel if needed and builds pending
 * intents: open and accept relaunch the app with action extras, one opens the full-screen
 * IncomingCallActivity, and decline goes to a native broadcast receiver. cancel with the same
 * callId removes that call's notification and broadcasts CALL_ENDED inside the app.
 */
package expo.modules.eaglecall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/*
 * The intent extra keys shared by the intents CallNotifier builds and those CallActions and
 * DeclineReceiver read, plus the ringtone audio attributes given to the ringing channel.
 */
const val EXTRA_ACTION = "eagle_call_action"

const val EXTRA_CALL_ID = "eagle_call_id"

const val EXTRA_DATA = "eagle_call_data"

const val EXTRA_URL = "eagle_call_url"

const val EXTRA_KEY = "eagle_call_key"

const val EXTRA_TOKEN = "eagle_call_token"

internal val RING_ATTRS =
    AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

/**
 * Posts/cancels the high-priority incoming-call notification (full-screen intent
 * + Accept/Decline actions).
 *
 * The ringing channel is IMPORTANCE_HIGH, uses ringtone audio, vibrates and is
 * visible on the lock screen.
 */
object CallNotifier {
    private const val CHANNEL = "incoming_calls_ring"
    private const val NOTIF_ID = 4711
    /**
     * The id is fixed while the tag varies per call, so a second show for the same callId replaces
     * its notification, and different calls coexist.
     */
    private fun tag(callId: String) = "eagle-call-$callId"

    private fun manager(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Create the ringing channel if it doesn't exist yet. */
    private fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26; below that the builder's own priority and sound apply.
        // An existing channel is left untouched, so edits to the settings below reach only devices
        // where the channel is created fresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = manager(ctx)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings when someone calls you on Eagle"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), RING_ATTRS)
                enableVibration(true)
                // The values alternate off and on in milliseconds, starting at once: vibrate 800,
                // pause 1200, vibrate 800, pause 1200.
                vibrationPattern = longArrayOf(0L, 800L, 1200L, 800L, 1200L)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun openApp(ctx: Context, action: String, callId: String, data: String): PendingIntent {
        val launch =
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: Intent()
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launch.putExtra(EXTRA_ACTION, action)
        launch.putExtra(EXTRA_CALL_ID, callId)
        launch.putExtra(EXTRA_DATA, data)
        // Pending-intent matching ignores extras, so the request code keeps them apart. With
        // callId "42", "42open" and "42accept" hash to different codes, and FLAG_UPDATE_CURRENT
        // cannot give the open tap the accept extras.
        return PendingIntent.getActivity(
            ctx,
            (callId + action).hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun show(
        ctx: Context,
        callId: String,
        callerName: String,
        isVideo: Boolean,
        data: String,
        url: String?,
        apiKey: String?,
        token: String?,
    ) {
        ensureChannel(ctx)
        val openPI = openApp(ctx, "open", callId, data)
        val acceptPI = openApp(ctx, "accept", callId, data)

        // Full-screen intent opens IncomingCallActivity with the caller's details
        // and the credentials needed to decline natively.
        val screenIntent =
            Intent(ctx, IncomingCallActivity::class.java).apply {
                // NO_USER_ACTION keeps the launch from counting as user interaction, so the
                // activity underneath is not sent onUserLeaveHint.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_DATA, data)
                putExtra(IncomingCallActivity.EXTRA_NAME, callerName)
                putExtra(IncomingCallActivity.EXTRA_VIDEO, isVideo)
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_KEY, apiKey)
                putExtra(EXTRA_TOKEN, token)
            }
        val fullPI =
            PendingIntent.getActivity(
                ctx,
                (callId + "screen").hashCode(),
                screenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Decline is handled natively by DeclineReceiver, so it works without
        // the JS layer.
        val declinePI =
            PendingIntent.getBroadcast(
                ctx,
                (callId + "decline").hashCode(),
                Intent(ctx, DeclineReceiver::class.java).apply {
                    putExtra(EXTRA_CALL_ID, callId)
                    putExtra(EXTRA_URL, url)
                    putExtra(EXTRA_KEY, apiKey)
                    putExtra(EXTRA_TOKEN, token)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // getIdentifier returns 0 when no drawable of that name exists; the application icon is
        // used then.
        val icon = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
            .let { if (it != 0) it else ctx.applicationInfo.icon }

        val text = if (isVideo) "Incoming video call" else "Incoming voice call"

        // Use a CallStyle notification where possible; fall back to a plain
        // notification with Decline/Accept actions if building it fails.
        val notification: Notification =
            try {
                val caller =
                    Person.Builder()
                        .setName(callerName)
                        .setImportant(true)
                        .build()
                showBuilder(ctx, icon, callerName, text, openPI, fullPI)
                    .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePI, acceptPI))
                    .build()
            } catch (e: Exception) {
                showBuilder(ctx, icon, callerName, text, openPI, fullPI)
                    .addAction(0, "Decline", declinePI)
                    .addAction(0, "Accept", acceptPI)
                    .build()
            }
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
        // shade is opened; the 45-second timeout in showBuilder ends it otherwise.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        manager(ctx).notify(tag(callId), NOTIF_ID, notification)
    }

    /**
     * Shared base for both styles. The notification is ongoing and not auto-cancelled, so tapping
     * it opens the app without removing it. Maximum priority covers devices without channels, and
     * the full-screen intent is flagged high priority.
     */
    private fun showBuilder(
        ctx: Context,
        icon: Int,
        title: String,
        text: String,
        openPI: PendingIntent,
        fullPI: PendingIntent,
    ) = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(false)
        .setColor(0xFFD4A72C.toInt())
        .setContentIntent(openPI)
        .setFullScreenIntent(fullPI, true)
        .setTimeoutAfter(45_000L)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))

    /** Dismiss the ringing screen/notification for this call. */
    fun cancel(ctx: Context, callId: String) {
        // Only the notification carrying this call's tag is removed; other calls keep ringing.
        manager(ctx).cancel(tag(callId), NOTIF_ID)
        // Broadcast that the call ended so an open call screen can close.
        val intent = Intent(IncomingCallActivity.ACTION_CALL_ENDED)
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(ctx.packageName)
        intent.putExtra(EXTRA_CALL_ID, callId)
        ctx.sendBroadcast(intent)
    }
}
