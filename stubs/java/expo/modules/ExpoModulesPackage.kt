// Stand-in for Expo's package-list entry: carries the autolinked Expo modules and packages.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(
    val modules: List<Class<out Module>>,
    val packages: List<Package>,
) : ReactPackage
