// Stand-in for Expo's application lifecycle dispatcher: hands the application's creation and
// configuration changes to the listeners of every registered Expo package.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactApplication

object ApplicationLifecycleDispatcher {
    private fun listeners(application: Application) =
        (application as ReactApplication).reactHost.expoPackages
            .flatMap { it.createApplicationLifecycleListeners(application) }

    fun onApplicationCreate(application: Application) {
        listeners(application).forEach { it.onCreate(application) }
    }

    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
        listeners(application).forEach { it.onConfigurationChanged(newConfig) }
    }
}
