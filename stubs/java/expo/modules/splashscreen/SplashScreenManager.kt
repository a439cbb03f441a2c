// Stand-in for expo-splash-screen: no splash renderer here; it keeps the registered activity.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
    var activity: WeakReference<Activity>? = null
        private set

    fun registerOnActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
