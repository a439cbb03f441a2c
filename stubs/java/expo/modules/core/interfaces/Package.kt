// Stand-in for Expo's Package: the lifecycle listeners a package contributes.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
    fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
        emptyList()

    fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
        emptyList()
}
