/*
 * Exposes an Expo native module, named EagleCall, that lets JavaScript drive incoming and ongoing
 * call behaviour on Android. Each JS function delegates to CallNotifier, Ringer, CallActions,
 * OngoingCallService or Proximity, or changes lock-screen and window flags on the current
 * activity. Native call actions come back to JS as an onCallAction event, which is wired up in
 * OnCreate. Calls that need an activity do nothing when no activity is current. Calls that need a
 * newer API level do nothing on older devices.
 */
package expo.modules.eaglecall

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EagleCallModule : Module() {
    /**
     * The getter re-reads reactContext on each access and throws ReactContextLost when it is null,
     * so any function that touches ctx fails instead of running without a context.
     */
    private val ctx: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("EagleCall")

        Events("onCallAction")

        OnCreate {
            // The event is sent with no body. consumeCallAction is this module's way to read
            // CallActions' pending value.
            CallActions.listener = { this@EagleCallModule.sendEvent("onCallAction") }
        }
        OnDestroy {
        }

        Function("showIncomingCall") { payload: Map<String, Any?> ->
            val ctx = ctx
            // A payload with no callId, or a non-string one, returns silently and shows nothing.
            // Every other key falls back to a default or to null.
            val callId = payload["callId"] as? String ?: return@Function
            val callerName = payload["callerName"] as? String ?: "Eagle"
            val isVideo = payload["isVideo"] as? Boolean ?: false
            val metadataJson = payload["data"] as? String ?: "{}"
            val serverUrl = payload["url"] as? String
            val apiKey = payload["apiKey"] as? String
            val token = payload["token"] as? String
            CallNotifier.show(ctx, callId, callerName, isVideo, metadataJson, serverUrl, apiKey, token)
        }

        Function("cancelIncomingCall") { callId: String ->
            CallNotifier.cancel(ctx, callId)
        }

        Function("startRingtone") {
            Ringer.start(ctx)
        }

        Function("stopRingtone") {
            Ringer.stop()
        }

        Function("consumeCallAction") {
            CallActions.consumePending()
        }

        Function("setShowWhenLocked") { keep: Boolean ->
            val activity = appContext.currentActivity ?: return@Function
            // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices get
            // no change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.runOnUiThread(ShowWhenLockedRunnable(activity, keep))
            }
        }

        // Reports which restriction may keep the call screen from showing:
        //  - "fsi"  Android 14+ and full-screen intents are not allowed for this app
        //  - "miui" Xiaomi / Redmi / Poco device
        //  - null   nothing detected
        Function("callScreenSetup") {
            // Findings are collected in check order, and only the first is returned. On an Android
            // 14 Xiaomi device without full-screen intent permission, the list is ["fsi", "miui"]
            // and the result is "fsi".
            val blocked = mutableListOf<String>()
            // MANUFACTURER is lowercased so that the substring checks match any casing.
            val brand = Build.MANUFACTURER.lowercase()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (!nm.canUseFullScreenIntent()) blocked += "fsi"
            }
            if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
                blocked += "miui"
            }
            blocked.firstOrNull()
        }

        // Opens the settings screen for the given category, trying the most specific screens first:
        //  - "fsi"  → the full-screen intent permission screen (Android 14+)
        //  - "miui" → MIUI's permission editor for this app
        //  - always falls back to the generic application-details screen.
        // Returns whether any screen could be opened.
        Function("openCallScreenSettings") { category: String ->
            val ctx = ctx
            val pkg = ctx.packageName
            val intents = mutableListOf<Intent>()
            if (category == "fsi" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intents += Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:$pkg"))
            }
            if (category == "miui") {
                intents += Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                    setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    putExtra("extra_pkgname", pkg)
                }
                // This second MIUI intent has the same action but no explicit class. It is tried
                // only if the explicit one fails to start.
                intents += Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg)
            }
            // Always added last, so every category ends with at least this screen.
            intents += Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))

            // Intents are tried in list order, and the first one that starts ends the loop. A
            // start that throws, for example when no activity resolves, moves on to the next. ok
            // stays false only if every intent threw.
            var ok = false
            for (i in intents) {
                try {
                    // ctx is not an Activity, and starting an activity from such a context needs
                    // NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(i)
                    ok = true
                    break
                } catch (_: Exception) {}
            }
            ok
        }

        // Starts the ongoing-call service. A video call keeps the screen on; a voice call enables
        // the proximity sensor instead; never both.
        Function("startOngoingCall") { callerName: String, video: Boolean ->
            OngoingCallService.start(ctx, callerName, video)
            // With video true, Proximity.set gets false and FLAG_KEEP_SCREEN_ON is added. With
            // video false, Proximity.set gets true and the flag is cleared.
            Proximity.set(ctx, !video)
            setKeepScreenOn(video)
        }

        Function("setProximity") { enabled: Boolean ->
            Proximity.set(ctx, enabled)
        }

        // Stops the ongoing-call service and releases the proximity sensor and keep-screen-on flag.
        Function("stopOngoingCall") {
            OngoingCallService.stop(ctx)
            Proximity.set(ctx, false)
            setKeepScreenOn(false)
        }

        // Asks the system to dismiss the keyguard so the call screen is visible.
        Function("dismissKeyguard") {
            val activity = appContext.currentActivity ?: return@Function
            // requestDismissKeyguard needs API 26, and the runnable is only posted at or above it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.runOnUiThread(DismissKeyguardRunnable(activity))
            }
        }
    }
    /**
     * The RequiresApi annotations on these runnables match the SDK checks their callers make
     * before posting them.
     */
    private class DismissKeyguardRunnable(private val activity: Activity) : Runnable {
        @androidx.annotation.RequiresApi(Build.VERSION_CODES.O)
        override fun run() {
            val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
            // A null callback means the caller gets no report of whether the keyguard was
            // dismissed.
            km.requestDismissKeyguard(activity, null)
        }
    }

    private class ShowWhenLockedRunnable(private val activity: Activity, private val keep: Boolean) : Runnable {
        @androidx.annotation.RequiresApi(Build.VERSION_CODES.O_MR1)
        override fun run() {
            activity.setShowWhenLocked(keep)
            activity.setTurnScreenOn(keep)
        }
    }
    // Adds or clears FLAG_KEEP_SCREEN_ON on the current activity's window.
    private fun setKeepScreenOn(on: Boolean) {
        val activity = appContext.currentActivity ?: return
        // Window flags are changed on the UI thread, since module functions may run off it.
        activity.runOnUiThread {
            if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
