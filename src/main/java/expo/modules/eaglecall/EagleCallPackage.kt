/*
 * Registers one React activity lifecycle listener that feeds intents to CallActions. onCreate
 * attaches the activity and reads its launching intent, which covers a cold start from the
 * notification.
 */
package expo.modules.eaglecall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Hooks call notification actions into the React activity lifecycle.
 */
class EagleCallPackage : Package {
    override fun createReactActivityLifecycleListeners(
        activityContext: Context,
    ): List<ReactActivityLifecycleListener> =
        listOf(
            object : ReactActivityLifecycleListener {
                override fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {
                    CallActions.attach(activity)
                    // Pick up an action tapped on the call notification.
                    CallActions.take(activity?.intent)
                }

                // Covers notification taps while the activity is already running, since openApp
                // launches with SINGLE_TOP.
                override fun onNewIntent(intent: Intent?): Boolean {
                    CallActions.take(intent)
                    return false
                }
            },
        )
}
