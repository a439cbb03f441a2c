package com.dalrerio.social

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsMainActivityThroughTheReactHost() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(activity, app.reactHost.currentActivity)
        assertEquals(null, app.reactHost.callFunction("EagleCall", "consumeCallAction", emptyList()))
    }
}
