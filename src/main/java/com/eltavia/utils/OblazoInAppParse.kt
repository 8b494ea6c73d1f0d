package com.eltavia.utils

import com.eltavia.OblazoInAppReactNativePluginModule
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppAction
import com.oblazo.android.inapp.models.InAppErrorModel
import org.json.JSONException

/**
 * Converts in-app models to the maps JS receives, with the keys of each model's own JSON, and
 * back.
 */
object OblazoInAppParse {

    /**
     * A null in-app gives a null map.
     */
    fun inAppToMap(inApp: InApp?): WritableMap? = inApp?.let { OblazoPushParse.jsonToMap(it.toJson()) }

    /**
     * Takes a map in the form inAppToMap gives.
     */
    @Throws(JSONException::class)
    fun getInApp(params: ReadableMap): InApp = InApp(params.toString())

    fun inAppActionToMap(action: InAppAction): WritableMap = OblazoPushParse.jsonToMap(action.toJson())

    fun inAppErrorToMap(errorModel: InAppErrorModel?): WritableMap? = errorModel?.let {
        val map = Arguments.createMap()
        // errorCode is left out when the id is null, rather than put as null.
        it.errorCode.errorId?.let { errorId -> map.putInt("errorCode", errorId) }
        map.putString("errorMessage", it.errorMessage.errorMessage)
        map.putString("descriptionMessage", it.descriptionMessage)
        map
    }

    /**
     * Emits a popup outcome that carries an error, as the popup's own failures are emitted.
     */
    fun setPopupCallback(
        context: ReactApplicationContext,
        callback: String,
        inApp: InApp?,
        errorModel: InAppErrorModel?
    ) {
        val map = Arguments.createMap()
        map.putString("callback", callback)
        // A null in-app or error is put as a null value, so both keys are always present.
        map.putMap("inApp", inAppToMap(inApp))
        map.putMap("error", inAppErrorToMap(errorModel))
        // Emitted under the error-popup event name; the callback field tells JS which outcome it
        // is.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(OblazoInAppReactNativePluginModule.OBLAZO_CALLBACK_ERROR_POPUP, map)
    }
}
