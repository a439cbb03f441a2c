/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and turn the
 * display on, built in code from intent extras. read() takes the call id, data, name and video
 * flag from each delivered intent, in onCreate and onNewIntent, and rebuilds the whole view, so a
 * later intent replaces both the screen and the stored call. The screen finishes on a CALL_ENDED
 * broadcast carrying the same id, 45 seconds after creation, or after Decline or Accept. onDestroy
 * cancels the timer and unregisters the receiver. Decline forwards the id and the url, key and
 * token extras to DeclineReceiver. Accept cancels the call notification and opens the app's launch
 * activity with the call extras.
 */
package expo.modules.eaglecall

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen incoming-call UI, also shown over the lock screen: avatar
 * (first letter on a gold circle), name, "Incoming voice/video call", and
 * Decline / Accept buttons.
 *
 * Accepting hands off to the app's launch activity via a launch intent
 * carrying the call action, id and data as extras.
 */
class IncomingCallActivity : Activity() {

    /**
     * One colour is used for the root view, the status bar and the navigation bar, so the screen
     * reads as a single surface.
     */
    private val BG = Color.parseColor("#2A2018")
    private val GOLD = Color.parseColor("#F5C542")

    /**
     * Id of the call currently shown. It is empty when the intent had no id, and it is the value
     * that CALL_ENDED broadcasts are matched against.
     */
    private var callId = ""
    /**
     * Call payload handed to the app unparsed when the call is accepted; "{}" when the intent
     * carries none.
     */
    private var data = "{}"
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only the call on screen closes it. A broadcast for another id, or one with no id, leaves it
     * open, because a null extra never equals the empty-string default.
     */
    private val endedReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.getStringExtra(EXTRA_CALL_ID) == callId) finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added activity-level setShowWhenLocked and setTurnScreenOn; older releases fall
        // back to the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = BG
        window.navigationBarColor = BG

        // Sets callId and builds the UI from the launching intent.
        read(intent)
        // RECEIVER_NOT_EXPORTED, available from API 33, limits the receiver to broadcasts from
        // this app, so other apps cannot close the call screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(endedReceiver, IntentFilter(ACTION_CALL_ENDED), RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(endedReceiver, IntentFilter(ACTION_CALL_ENDED))
        }
        // Safety net: a ringing call that nobody answers mustn't hold a
        // full-screen takeover forever.
        handler.postDelayed({ finish() }, 45_000)
    }

    /**
     * A second intent to the running activity replaces callId, data and the whole view. The
     * 45-second timer posted in onCreate is not restarted.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        read(intent)
    }

    override fun onDestroy() {
        // Drops the pending 45-second finish along with any other posted callbacks.
        handler.removeCallbacksAndMessages(null)
        // Any unregister error is swallowed, for example when the receiver is no longer
        // registered.
        try { unregisterReceiver(endedReceiver) } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Missing extras fall back to an empty id, "{}" data, the name "Eagle" and a voice call.
     */
    private fun read(i: Intent) {
        callId = i.getStringExtra(EXTRA_CALL_ID) ?: ""
        data = i.getStringExtra(EXTRA_DATA) ?: "{}"
        val name = i.getStringExtra(EXTRA_NAME) ?: "Eagle"
        val video = i.getBooleanExtra(EXTRA_VIDEO, false)
        setContentView(buildView(name, video, i))
    }

    /**
     * Converts dp to pixels with the current display density. For example, dp(120f) at density 3.0
     * gives 360f, which callers truncate with toInt().
     */
    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    /**
     * Builds a FrameLayout that holds two groups: a top-anchored column (caption, avatar, name,
     * app label) and a bottom-anchored row of two equal-width buttons. src stays captured by the
     * Decline lambda, so its extras are read at tap time.
     */
    private fun buildView(name: String, video: Boolean, src: Intent): View {
        val root = FrameLayout(this).apply { setBackgroundColor(BG) }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(110f).toInt(), 0, 0)
        }
        root.addView(
            column,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
        )

        column.addView(TextView(this).apply {
            text = if (video) "Incoming video call" else "Incoming voice call"
            setTextColor(Color.parseColor("#BDBDBD"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER
        })

        // Avatar: first letter in black on a gold circle.
        val size = dp(120f).toInt()
        column.addView(
            TextView(this).apply {
                // Uses the first character of the trimmed name, uppercased, so "  anna" shows "A".
                // A blank name shows "E".
                text = name.trim().firstOrNull()?.toString()?.uppercase() ?: "E"
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 52f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(GOLD)
                    setStroke(dp(3f).toInt(), Color.parseColor("#E6E6E6"))
                }
            },
            LinearLayout.LayoutParams(size, size).apply { topMargin = dp(36f).toInt() }
        )

        column.addView(
            TextView(this).apply {
                // The full name is shown untrimmed, padded 24dp on each side and centred across
                // the width.
                text = name
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(dp(24f).toInt(), 0, dp(24f).toInt(), 0)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(22f).toInt() }
        )

        column.addView(
            TextView(this).apply {
                text = "Eagle"
                setTextColor(GOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6f).toInt() }
        )

        // Buttons: red decline ✕, blue accept ✓, labels below.
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        root.addView(
            buttons,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ).apply { bottomMargin = dp(70f).toInt() }
        )
        // Both cells use weight(), so each takes half the row and its circle sits centred in that
        // half.
        buttons.addView(
            roundButton("Decline", "✕", Color.parseColor("#E5484D")) { decline(src) },
            weight()
        )
        buttons.addView(
            roundButton("Accept", "✓", Color.parseColor("#3B82F6")) { accept() },
            weight()
        )
        return root
    }

    /**
     * A zero width with weight 1 makes LinearLayout split its width evenly among the children that
     * use it.
     */
    private fun weight() =
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    /**
     * Returns a vertical cell with a 76dp coloured circle showing the symbol and a text label
     * below it. Only the circle receives taps, and the label text doubles as its
     * contentDescription.
     */
    private fun roundButton(
        label: String,
        symbol: String,
        color: Int,
        onTap: () -> Unit
    ): View {
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val size = dp(76f).toInt()
        cell.addView(
            TextView(this).apply {
                text = symbol
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                }
                contentDescription = label
                setOnClickListener { onTap() }
            },
            LinearLayout.LayoutParams(size, size)
        )
        cell.addView(
            TextView(this).apply {
                text = label
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10f).toInt() }
        )
        return cell
    }

    /**
     * Sends an explicit broadcast to DeclineReceiver with callId plus the url, key and token
     * copied from the intent that built the current view; absent extras are put as null. The
     * screen closes at once, without waiting for the receiver.
     */
    private fun decline(src: Intent) {
        sendBroadcast(
            Intent(this, DeclineReceiver::class.java).apply {
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_URL, src.getStringExtra(EXTRA_URL))
                putExtra(EXTRA_KEY, src.getStringExtra(EXTRA_KEY))
                putExtra(EXTRA_TOKEN, src.getStringExtra(EXTRA_TOKEN))
            }
        )
        finish()
    }

    /**
     * proceed cancels the notification for callId and starts the package's launch intent, or an
     * empty Intent if there is none, with action "accept", the id and the data. It then finishes
     * this screen.
     */
    private fun accept() {
        val proceed = {
            CallNotifier.cancel(this, callId)
            val launch = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launch.putExtra(EXTRA_ACTION, "accept")
            launch.putExtra(EXTRA_CALL_ID, callId)
            launch.putExtra(EXTRA_DATA, data)
            startActivity(launch)
            finish()
        }
        // On a locked screen, ask for the keyguard to be dismissed first and
        // launch only once that succeeds.
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // requestDismissKeyguard exists from API 26; below that, or when unlocked, proceed runs at
        // once. Only success is handled, so a cancelled or failed dismissal launches nothing and
        // leaves this screen up.
        if (km.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() { proceed() }
            })
        } else {
            proceed()
        }
    }

    /**
     * Keys used to fill this activity's intent and the action for the broadcast that closes it.
     */
    companion object {
        const val EXTRA_NAME = "eagle_call_name"
        const val EXTRA_VIDEO = "eagle_call_video"
        const val ACTION_CALL_ENDED = "expo.modules.eaglecall.CALL_ENDED"
    }
}
