// Stand-in for React Native's ReactPackage: an entry of the package list.
package com.facebook.react

interface ReactPackage
