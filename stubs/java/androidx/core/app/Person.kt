// Stand-in for androidx.core's Person over android.app.Person.
package androidx.core.app

/**
 * Needs android.app.Person (API 28), whereas androidx's Person works earlier.
 */
class Person private constructor(val platform: android.app.Person) {
    class Builder {
        private val builder = android.app.Person.Builder()

        fun setName(name: CharSequence?) = apply { builder.setName(name) }
        fun setImportant(important: Boolean) = apply { builder.setImportant(important) }
        fun build() = Person(builder.build())
    }
}
