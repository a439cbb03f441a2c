/*
 * Opens the call screen through the ringing notification's full-screen intent and checks its
 * labels and lock-screen flag. It also checks that accept waits for the keyguard. The screen must
 * close on a call-ended for its own call id, or after 45 seconds.
 */
package expo.modules.eaglecall

import android.app.KeyguardManager
import android.os.Looper
import android.widget.TextView
import com.dalrerio.social.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.Device

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val device = Device()

    private fun screen(callId: String = "42"): IncomingCallActivity {
        // The caller name keeps its leading spaces: the screen shows "  anna" as given, and its
        // initial as A.
        device.call("showIncomingCall", mapOf("callId" to callId, "callerName" to "  anna", "isVideo" to false))
        device.ringing(callId)!!.fullScreenIntent.send()
        device.settle()
        return device.running(IncomingCallActivity::class.java)!!
    }

    private fun accept(screen: IncomingCallActivity) {
        press(screen, "Accept")
        device.settle()
    }

    @Test
    fun showsTheCallerOnTheLockScreenAndAcceptOpensTheApp() {
        val screen = screen()
        val texts = views(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // containsAll, not equality, so other text views on the screen do not fail the test.
        assertTrue(texts.containsAll(listOf("Incoming voice call", "A", "  anna", "Decline", "Accept")))
        assertTrue(shadowOf(screen).showWhenLocked)
        accept(screen)
        assertTrue(screen.isFinishing)
        assertNull(device.ringing("42"))
        assertEquals("accept", (device.call("consumeCallAction") as Map<*, *>)["action"])
        assertTrue(device.running(MainActivity::class.java) != null)
    }

    @Test
    fun acceptOnALockedScreenWaitsForTheKeyguard() {
        val keyguard = shadowOf(device.app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val screen = screen()
        accept(screen)
        assertFalse(screen.isFinishing)
        keyguard.setKeyguardLocked(false)
        device.settle()
        assertTrue(screen.isFinishing)
        assertTrue(device.running(MainActivity::class.java) != null)
    }

    @Test
    fun closesOnItsOwnCallEndedOnly() {
        val screen = screen()
        // The screen for call 42 must ignore the call-ended that cancelling call 43 sends.
        device.call("cancelIncomingCall", "43")
        assertFalse(screen.isFinishing)
        device.call("cancelIncomingCall", "42")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closesAfter45Seconds() {
        val screen = screen()
        // idleFor advances the main looper's clock. After 44 s the timeout is still pending, and
        // the 45th second runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.isFinishing)
    }
}
