// Stand-in for React Native's entry point: no native libraries load on the JVM, so loading has
// nothing to do.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
    fun loadReactNative(context: Context) {}
}
