// Part of the console that stands in for the JS side: the device around the app under
// Robolectric. It starts the app as the launcher does, calls EagleCall functions through the
// React host that MainApplication built, and carries out the activity and service starts the app
// asks for, as the system would.
package stubs.console

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.dalrerio.social.MainActivity
import com.dalrerio.social.MainApplication
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class Device {
    val app get() = RuntimeEnvironment.getApplication() as MainApplication
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    /** Events the module sent to JS, with their bodies. */
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    /** What the device did, for the console to print. */
    val log = mutableListOf<String>()

    init {
        app.reactHost.eventListeners += { name, body -> events += name to body; log += "event $name ${body ?: ""}" }
    }

    /** Calls an EagleCall function as JS does, then lets the device act on it. */
    fun call(function: String, vararg args: Any?): Any? =
        app.reactHost.callFunction("EagleCall", function, args.toList()).also { settle() }

    /** Opens the app from the launcher. */
    fun launch(): MainActivity {
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
        return running(MainActivity::class.java)!!
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> running(type: Class<T>): T? =
        activities.lastOrNull { type.isInstance(it.get()) && !it.get().isFinishing }?.get() as T?

    /** Runs what is due on the main thread and carries out the starts and stops it asked for. */
    fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val shadow = shadowOf(app)
            shadow.nextStartedActivity?.let { start(it); continue }
            shadow.nextStartedService?.let { startService(it); continue }
            shadow.nextStoppedService?.let { services.remove(it.component)?.destroy(); log += "service stopped ${it.component?.shortClassName}"; continue }
            break
        }
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        log += "activity ${name ?: intent.action}"
        // Other apps' screens, such as settings, are only logged.
        if (name == null || intent.component?.packageName != app.packageName) return
        val main = running(MainActivity::class.java)
        if (main != null && name == MainActivity::class.java.name) {
            activities.last { it.get() === main }.newIntent(intent)
        } else {
            @Suppress("UNCHECKED_CAST")
            activities += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        }
    }

    private fun startService(intent: Intent) {
        val component = intent.component ?: return
        log += "service started ${component.shortClassName}"
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(component) {
            Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
    }
}
