/*
 * Relays call-notification taps to JavaScript: each intent carrying an action becomes the pending
 * map, and then the listener fires. On accept, the ringing notification is also dismissed through
 * the weakly held activity.
 */
package expo.modules.eaglecall

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * Holds the last call action taken from a notification intent so JS can
 * read it, and notifies the listener when a new one arrives.
 */
object CallActions {
    /** Last call action taken from an intent (action, callId, data). */
    var pending: Map<String, String>? = null
    var listener: (() -> Unit)? = null
    private var activity: WeakReference<Activity>? = null

    fun attach(a: Activity?) {
        // A null activity keeps the previous reference; holding it weakly lets the activity be
        // collected.
        if (a != null) activity = WeakReference(a)
    }

    fun take(intent: Intent?) {
        if (intent == null) return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        // Because the action extra is removed below, a repeated take on the same Intent object
        // stops at the null check above and fires nothing.
        pending = mapOf(
            "action" to action,
            "callId" to callId,
            "data" to (intent.getStringExtra(EXTRA_DATA) ?: "{}"),
        )
        // Consume the action.
        intent.removeExtra(EXTRA_ACTION)
        // Dismiss the ringing notification only when the call was accepted.
        activity?.get()?.let { a ->
            if (action == "accept") CallNotifier.cancel(a, callId)
        }
        listener?.invoke()
    }

    /** Returns the pending action and clears it, so a second call returns null. */
    fun consumePending(): Map<String, String>? = pending.also { pending = null }
}
