// Stand-in for React Native's entry point: no native libraries load on the JVM, so loading only
// records that the application asked for it.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    var loaded = false
        private set

    fun loadReactNative(context: Context) {
        loaded = true
    }
}
