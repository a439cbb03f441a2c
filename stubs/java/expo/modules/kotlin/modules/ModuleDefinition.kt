// Stand-in for Expo's module definition DSL: Name, Events, OnCreate, OnDestroy and Function with
// 0, 1 or 2 typed arguments, checked against what JS passes.
package expo.modules.kotlin.modules

class ModuleDefinitionData(
    val name: String,
    val onCreate: (() -> Unit)?,
    val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
    var name = ""
    var onCreate: (() -> Unit)? = null
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    /** Every event a module sends reaches the host's listeners, so the names need no record. */
    fun Events(vararg names: String) {}

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    /** The host lives as long as the process here, so a module is never destroyed. */
    fun OnDestroy(body: () -> Unit) {}

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { args -> arity(name, args, 0); result(body()) }
    }

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @kotlin.internal.LowPriorityInOverloadResolution
    inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> arity(name, args, 1); result(body(arg<P0>(name, args[0]))) }
    }

    inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = { args ->
            arity(name, args, 2)
            result(body(arg<P0>(name, args[0]), arg<P1>(name, args[1])))
        }
    }

    fun arity(name: String, args: List<Any?>, count: Int) {
        require(args.size == count) { "$name takes $count arguments, got ${args.size}" }
    }

    inline fun <reified T> arg(name: String, value: Any?): T =
        value as? T ?: throw IllegalArgumentException("$name: ${value?.javaClass?.simpleName} is not ${T::class.simpleName}")

    fun result(value: Any?): Any? = if (value == Unit) null else value
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, onCreate, functions) }
