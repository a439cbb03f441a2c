// Stand-in for Expo's module exceptions.
package expo.modules.kotlin.exception

object Exceptions {
    class ReactContextLost : IllegalStateException("The react context has been lost")
}
