/*
 * The package list that autolinking generates in a full build: the Expo modules package with the
 * app's one local module, EagleCall, and its package.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.eaglecall.EagleCallModule
import expo.modules.eaglecall.EagleCallPackage

class PackageList(private val application: Application) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(ExpoModulesPackage(listOf(EagleCallModule::class.java), listOf(EagleCallPackage())))
}
