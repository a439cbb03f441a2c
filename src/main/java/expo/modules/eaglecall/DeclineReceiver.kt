/*
 * The notification is dismissed and ringing stopped first, with no network needed, so Decline
 * takes effect even when credentials are missing or the request fails. The optional RPC then runs
 * on its own thread while goAsync holds the broadcast open.
 */
package expo.modules.eaglecall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Native Decline handler: runs without the JS layer. It dismisses the ringing
 * notification, stops the ringer and, when a URL, API key and token were
 * passed, posts the decline to the `update_call` RPC.
 */
class DeclineReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Without a call id there is no tag to cancel, so nothing happens.
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return

        CallNotifier.cancel(ctx, callId)
        Ringer.stop()

        val url = intent.getStringExtra(EXTRA_URL)
        val key = intent.getStringExtra(EXTRA_KEY)
        val token = intent.getStringExtra(EXTRA_TOKEN)
        // If any of the three is absent or empty, the decline stays local and no request is sent.
        if (url.isNullOrEmpty() || key.isNullOrEmpty() || token.isNullOrEmpty()) return

        // The RPC is a network call — off the main thread, and goAsync() keeps
        // the receiver alive while it runs.
        val pending = goAsync()
        Thread {
            try {
                val conn = URL("$url/rest/v1/rpc/update_call").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.setRequestProperty("apikey", key)
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                // For callId "42" the body is {"p_id":"42","p_action":"decline"}.
                val body = JSONObject().put("p_id", callId).put("p_action", "decline").toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.responseCode // force the request through
                conn.disconnect()
            } catch (e: Exception) {
                // Best-effort: failures are ignored.
            } finally {
                // finish sits in finally, so the broadcast is released whether the request
                // succeeds, hits a 10-second timeout or throws.
                pending.finish()
            }
        }.start()
    }
}
