// Stand-in for React Native's ReactHost, the JS side being a host here: start() creates the Expo
// modules of the package list and runs their OnCreate, callFunction calls a module function by
// name as JS would, and module events go to the listeners JS registered.
package com.facebook.react

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactHost(val context: Context, val packages: List<ReactPackage>) {
    var currentActivity: Activity? = null
        private set
    val eventListeners = mutableListOf<(String, Map<String, Any?>?) -> Unit>()
    private var modules: Map<String, ModuleDefinitionData>? = null
    private val expo get() = packages.filterIsInstance<ExpoModulesPackage>()

    /** The Expo packages registered through the package list. */
    val expoPackages: List<Package> get() = expo.flatMap { it.packages }

    fun start() {
        if (modules != null) return
        val appContext = AppContext(this)
        modules = expo.flatMap { it.modules }.associate { type ->
            val module = type.getDeclaredConstructor().newInstance()
            module.appContext = appContext
            val definition = module.definition()
            definition.name to definition
        }
        modules!!.values.forEach { it.onCreate?.invoke() }
    }

    fun onHostResume(activity: Activity?) {
        currentActivity = activity
    }

    fun onHostDestroy(activity: Activity?) {
        if (currentActivity === activity) currentActivity = null
    }

    fun callFunction(module: String, function: String, args: List<Any?>): Any? {
        start()
        val definition = modules!![module] ?: throw IllegalArgumentException("No module $module")
        val body = definition.functions[function] ?: throw IllegalArgumentException("No function $module.$function")
        return body(args)
    }

    fun emit(event: String, body: Map<String, Any?>?) {
        eventListeners.toList().forEach { it(event, body) }
    }
}
