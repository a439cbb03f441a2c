/*
 * Holds at most one ringtone process-wide. start() stops any previous tone, then plays the default
 * ringtone with RING_ATTRS.
 */
package expo.modules.eaglecall

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

/**
 * Plays the default ringtone while an incoming call is waiting for an
 * answer, looping it on API 28 and above.
 */
object Ringer {
    private var ringtone: Ringtone? = null

    fun start(ctx: Context) {
        stop()
        val tone = RingtoneManager.getRingtone(
            ctx,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ) ?: return
        tone.audioAttributes = RING_ATTRS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.isLooping = true
        tone.play()
        ringtone = tone
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
    }
}
