/*
 * Checks declining a call from the notification action and from the call screen. A decline removes
 * the notification and stops the ringtone. It also reports state declined to a local update_call
 * server, but only when the payload has a token. Each test starts its own server and stops it
 * afterwards.
 */
package expo.modules.eaglecall

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.Device
import stubs.rpc.UpdateCallServer

@RunWith(RobolectricTestRunner::class)
class DeclineTest {
    private val device = Device()
    private val server = UpdateCallServer(0, "anon-key", "user-token").start()

    @After
    fun stopServer() = server.stop()

    /**
     * token defaults to the value the server was started with; passing null sends the payload with
     * a null token.
     */
    private fun ring(callId: String, token: String? = "user-token") =
        device.call("showIncomingCall", mapOf("callId" to callId, "url" to server.url, "apiKey" to "anon-key", "token" to token))
            .let { device.ringing(callId)!! }

    /**
     * The report arrives asynchronously, so this polls every 50 ms for up to 100 tries, about 5
     * seconds, and gives null if no state arrives.
     */
    private fun awaitState(callId: String): String? {
        repeat(100) { server.states[callId]?.let { return it }; Thread.sleep(50) }
        return null
    }

    @Test
    fun declineActionEndsTheRingingAndTellsTheServer() {
        installRingtone(device.app)
        val notification = ring("42")
        device.call("startRingtone")
        notification.actions[0].actionIntent.send()
        device.settle()
        assertNull(device.ringing("42"))
        assertNull(ringtone())
        assertEquals("declined", awaitState("42"))
    }

    @Test
    fun declineOnTheCallScreenTellsTheServer() {
        ring("42").fullScreenIntent.send()
        device.settle()
        // The full-screen intent opens IncomingCallActivity; settle builds it, and running returns
        // it while it is not finishing.
        val screen = device.running(IncomingCallActivity::class.java)!!
        press(screen, "Decline")
        device.settle()
        assertTrue(screen.isFinishing)
        assertNull(device.ringing("42"))
        assertEquals("declined", awaitState("42"))
    }

    @Test
    fun declineWithoutATokenStaysLocal() {
        ring("42", token = null).actions[0].actionIntent.send()
        device.settle()
        assertNull(device.ringing("42"))
        ring("43").actions[0].actionIntent.send()
        device.settle()
        assertEquals("declined", awaitState("43"))
        assertFalse(server.states.containsKey("42"))
    }
}
