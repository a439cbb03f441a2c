// Stand-in for Expo's AppContext: the React host's context and current activity.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val host: ReactHost) {
    val reactContext: Context? get() = host.context
    val currentActivity: Activity? get() = host.currentActivity
}
