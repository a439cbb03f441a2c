// Stand-in for React Native's ReactActivityDelegate: starts the application's React host for its
// activity and makes the activity the host's current one while it lives.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity?, val mainComponentName: String?) {
    private val host: ReactHost? get() = (activity?.application as? ReactApplication)?.reactHost

    open fun onCreate(savedInstanceState: Bundle?) {
        host?.start()
        host?.onHostResume(activity)
    }

    open fun onResume() {
        host?.onHostResume(activity)
    }

    open fun onDestroy() {
        host?.onHostDestroy(activity)
    }

    open fun onNewIntent(intent: Intent?): Boolean = false

    open fun onBackPressed(): Boolean = false
}
