// Stand-in for Expo's Module: a module's definition and its events to JS.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.host.emit(name, body)
    }
}
