// Stand-in for Expo's ReactActivityLifecycleListener.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Expo's interface also has resume, pause and destroy callbacks, which this stub lacks.
 */
interface ReactActivityLifecycleListener {
    fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {}

    fun onNewIntent(intent: Intent?): Boolean = false
}
