// Stand-in for Expo's activity delegate wrapper: runs the wrapped delegate, then hands onCreate
// and onNewIntent to the ReactActivityLifecycleListeners of every registered Expo package.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    private val listeners = (activity.application as ReactApplication).reactHost.expoPackages
        .flatMap { it.createReactActivityLifecycleListeners(activity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.onCreate(savedInstanceState)
        listeners.forEach { it.onCreate(activity, savedInstanceState) }
    }

    /**
     * Only the wrapped delegate runs here, where Expo's wrapper also notifies the packages'
     * activity lifecycle listeners on resume and destroy.
     */
    override fun onResume() = delegate.onResume()

    override fun onDestroy() = delegate.onDestroy()

    override fun onNewIntent(intent: Intent?): Boolean {
        val handled = listeners.map { it.onNewIntent(intent) }.any { it }
        return delegate.onNewIntent(intent) || handled
    }

    override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
