/*
 * Covers the module's ringing side: showIncomingCall posts a notification with its texts, channel,
 * full-screen screen and actions. A payload without a usable callId posts nothing.
 * cancelIncomingCall removes one call and broadcasts a call-ended only inside the app. The default
 * ringtone plays looping until stopRingtone.
 */
package expo.modules.eaglecall

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.Device

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val device = Device()
    /**
     * A getter, so each read fetches the notification manager's shadow again.
     */
    private val notifications get() = shadowOf(device.app.getSystemService(NotificationManager::class.java))

    private fun ring(callId: String) =
        device.call("showIncomingCall", mapOf("callId" to callId, "callerName" to "Ann", "isVideo" to true))

    @Test
    fun showIncomingCallPostsTheRingingNotification() {
        ring("42")
        val n = device.ringing("42")!!
        assertEquals("incoming_calls_ring", n.channelId)
        assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Incoming video call", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        val screen = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("42", screen.getStringExtra(EXTRA_CALL_ID))
        // Action order matters. Index 0 is Decline, sent to DeclineReceiver. Index 1 is Answer,
        // whose intent carries action accept. The content intent carries open.
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })
        assertEquals(DeclineReceiver::class.java.name, shadowOf(n.actions[0].actionIntent).savedIntent.component!!.className)
        assertEquals("accept", shadowOf(n.actions[1].actionIntent).savedIntent.getStringExtra(EXTRA_ACTION))
        assertEquals("open", shadowOf(n.contentIntent).savedIntent.getStringExtra(EXTRA_ACTION))
    }

    @Test
    fun payloadWithoutCallIdShowsNothing() {
        // A callId given as a number rather than a string counts as missing, so nothing is posted.
        device.call("showIncomingCall", mapOf("callerName" to "Ann", "callId" to 42))
        assertEquals(0, notifications.size())
    }

    @Test
    fun cancelIncomingCallRemovesOnlyThatCallAndBroadcastsCallEnded() {
        ring("42")
        ring("43")
        device.call("cancelIncomingCall", "42")
        assertNull(device.ringing("42"))
        assertNotNull(device.ringing("43"))
        // single fails if more than one call-ended was broadcast, so cancelling 42 must not end 43
        // as well. The package check shows the broadcast is limited to this app.
        val ended = shadowOf(device.app).broadcastIntents.single { it.action == IncomingCallActivity.ACTION_CALL_ENDED }
        assertEquals("42", ended.getStringExtra(EXTRA_CALL_ID))
        assertEquals(device.app.packageName, ended.`package`)
    }

    @Test
    fun startRingtonePlaysTheDefaultRingtoneLoopingAndStopRingtoneStopsIt() {
        // installRingtone registers playable media for the default ringtone URI and sets ring
        // volume 5, so startRingtone has something to play.
        installRingtone(device.app)
        device.call("startRingtone")
        val tone = ringtone()!!
        assertTrue(tone.isPlaying)
        assertTrue(tone.isLooping)
        device.call("stopRingtone")
        assertFalse(tone.isPlaying)
        // stopRingtone also clears Ringer's ringtone field, which ringtone() reads through
        // reflection.
        assertNull(ringtone())
    }
}
