package com.oblazo.reactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * What a React Native app adds to its package list to load the "OblazoReactNative" module.
 */
class EltaViaPackage : ReactPackage {
    /**
     * A new module for each React context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(EltaViaModule(reactContext))

    /**
     * The package adds only the module, no native views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
