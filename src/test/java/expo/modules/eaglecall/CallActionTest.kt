/*
 * Sends the ringing notification's pending intents as a user would and checks what reaches JS.
 * There must be one onCallAction event, and consumeCallAction must give the action once and null
 * afterwards.
 */
package expo.modules.eaglecall

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.Device

@RunWith(RobolectricTestRunner::class)
class CallActionTest {
    private val device = Device()

    /**
     * Posts call 42 through showIncomingCall and returns its notification; the !! fails the test
     * when none was posted.
     */
    private fun ring() = device.call("showIncomingCall", mapOf("callId" to "42", "data" to """{"room":"r1"}"""))
        .let { device.ringing("42")!! }

    @Test
    fun acceptAtColdStartReachesJsOnceAndEndsTheRinging() {
        // actions[1] is the Answer action, sent before any activity was launched, a cold start.
        ring().actions[1].actionIntent.send()
        device.settle()
        assertEquals(listOf("onCallAction"), device.events.map { it.first })
        assertEquals(mapOf("action" to "accept", "callId" to "42", "data" to """{"room":"r1"}"""), device.call("consumeCallAction"))
        assertNull(device.call("consumeCallAction"))
        assertNull(device.ringing("42"))
    }

    @Test
    fun openTapWhileRunningReachesJsAndKeepsRinging() {
        device.launch()
        // The content intent carries the open action, which, unlike accept, leaves the
        // notification posted.
        ring().contentIntent.send()
        device.settle()
        assertEquals(listOf("onCallAction"), device.events.map { it.first })
        assertEquals("open", (device.call("consumeCallAction") as Map<*, *>)["action"])
        assertNotNull(device.ringing("42"))
    }
}
