// The start of the app here, standing in for its JS side: it starts the app from its manifest
// (MainApplication, then MainActivity as the launcher does) and a local update_call server, then
// reads a script of lines, one per step, and prints what each step returns and what the device
// shows. Run by the README's start command; its name keeps it out of the test run.
//
//   <function> <JSON arguments>   calls that EagleCall function, e.g. startOngoingCall "Ann" false
//   tap <callId> <action>         taps the call's notification: Decline, Answer, open or screen
//   press <label>                 presses a button on the call screen: Decline or Accept
//
// $SERVER in a line is the local update_call server's url (apiKey anon-key, token user-token).
package stubs.console

import android.app.NotificationManager
import expo.modules.eaglecall.IncomingCallActivity
import expo.modules.eaglecall.press
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.rpc.UpdateCallServer

@RunWith(RobolectricTestRunner::class)
class EagleConsole {
    private val device = Device()
    private val server = UpdateCallServer(0, "anon-key", "user-token").start()

    @Test
    fun run() {
        device.launch()
        show()
        val script = File(System.getProperty("eagle.script") ?: "stubs/console/example.eagle")
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            try {
                step(line.replace("\$SERVER", server.url))
            } catch (e: Exception) {
                println("error: $e")
            }
            device.settle()
            show()
        }
        Thread.sleep(300) // lets the last native decline reach the server
        server.states.forEach { (id, state) -> println("server: call $id $state") }
        server.stop()
    }

    private fun step(line: String) {
        val words = line.split(Regex("\\s+"), 3)
        when (words[0]) {
            "tap" -> {
                val n = notifications().activeNotifications.first { it.tag == "eagle-call-${words[1]}" }.notification
                when (words[2]) {
                    "open" -> n.contentIntent
                    "screen" -> n.fullScreenIntent
                    else -> n.actions.first { it.title.toString() == words[2] }.actionIntent
                }.send()
            }
            "press" -> press(device.running(IncomingCallActivity::class.java)!!, line.substringAfter(' '))
            else -> {
                val tokens = JSONTokener(line.substringAfter(' ', "").trim())
                val args = mutableListOf<Any?>()
                while (tokens.more()) args += plain(tokens.nextValue())
                println("returns ${device.call(words[0], *args.toTypedArray())}")
            }
        }
    }

    /** JSON as JS hands it to a module: objects become maps, arrays lists. */
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private fun notifications() = device.app.getSystemService(NotificationManager::class.java)!!

    private fun show() {
        device.log.forEach { println(it) }
        device.log.clear()
        for (shown in notifications().activeNotifications) {
            val extras = shown.notification.extras
            val actions = shown.notification.actions?.map { it.title } ?: emptyList()
            println("notification ${shown.tag ?: shown.id}: ${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")} $actions")
        }
    }
}
