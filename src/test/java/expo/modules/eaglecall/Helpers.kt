package expo.modules.eaglecall

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.console.Device

/** Gives the test device a default ringtone that plays, and an audible ring volume. */
fun installRingtone(context: Context) {
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
        ShadowMediaPlayer.MediaInfo(10_000, 0),
    )
    context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
}

/** The ringtone Ringer holds, if any. */
fun ringtone() = Ringer::class.java.getDeclaredField("ringtone").apply { isAccessible = true }.get(Ringer) as Ringtone?

/** A view and all views under it. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Taps the call screen's button with this label, as a user would. */
fun press(screen: Activity, label: String) =
    views(screen.window.decorView).first { it.contentDescription == label }.performClick()

/** The call's ringing notification, or null when none is posted. */
fun Device.ringing(callId: String): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("eagle-call-$callId", 4711)
