/*
 * Holds the in-app module's settings, filled through the nested Builder, and copies them into
 * preferences when updateConfiguration is called. Most values are overwritten on every call.
 * Product name, product version and the maintenance window are written only when no value is
 * stored yet. When Google services are unavailable, product name detection probes an optional HMS
 * utility class through reflection and records whether Harmony is enabled. Builder mutates a
 * single instance that build returns, so settings must be made before that instance is passed to
 * updateConfiguration.
 */
package com.oblazo.android.inapp

import android.content.Context
import com.oblazo.android.commons.CoreConfiguration
import com.oblazo.android.commons.models.LogLevel
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.Utils
import com.oblazo.android.inapp.Utils.InAppPreferenceUtils
import com.oblazo.android.inapp.Utils.ServiceUtils
import java.lang.reflect.InvocationTargetException

class InAppConfiguration : CoreConfiguration() {

    /**
     * Default in-app API base URL. It is replaced only through Builder.setUrlInAppApi and is
     * written to preferences on every update.
     */
    private var urlInAppApi = "https://device-api.oblazo.com/v2"
    var closePopupWhenClicked: Boolean = false

    var intentActionDisabled: Boolean = false

    /**
     * These defaults are stored only if preferences hold no product name or version yet; the empty
     * version is still non-null, so it does get stored.
     */
    init {
        productName = "android"
        productVersion = ""
    }

    /**
     * The default activity is written only when it is set and differs from the stored one; the app
     * key is written whenever it is non-null.
     */
    override fun updateConfiguration(context: Context) {
        if (defaultActivity != null && (CorePreferenceUtils.getDefaultActivity(context) == null || CorePreferenceUtils.getDefaultActivity(
                context
            ) != defaultActivity)) {
            CorePreferenceUtils.setDefaultActivity(context, defaultActivity)
        }
        if (appKey != null) {
            CorePreferenceUtils.setAppKey(context, appKey)
        }
        // The product name is decided once: after a name is stored, later calls skip detection
        // entirely, so a later change to productName is not saved.
        if (CorePreferenceUtils.getProductName(context) == null && productName != null) {
            if (!ServiceUtils.isGoogleServicesEnabled(context)) {
                var harmonyChecked = false
                // The HMS utility class is looked up by name and may be absent; in that case the
                // Harmony flag is left untouched and the name stays as configured.
                val hmsUtilsClass = Utils.isImplementedClass("com.oblazo.android.hms.utils.HMSUtils")
                if (hmsUtilsClass != null) {
                    try {
                        val method = hmsUtilsClass.getDeclaredMethod("isHarmonyEnabled", Context::class.java)
                        val result = method.invoke(hmsUtilsClass, context)
                        // A true result switches the product name to harmony before it is stored.
                        // A reflection failure caught below leaves harmonyChecked false, so the
                        // flag is then stored as false.
                        if (result as Boolean) {
                            CorePreferenceUtils.setHarmonyEnabled(context, true)
                            productName = "harmony"
                            harmonyChecked = true
                        } else {
                            CorePreferenceUtils.setHarmonyEnabled(context, false)
                            harmonyChecked = true
                        }
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    }

                    if (!harmonyChecked) {
                        CorePreferenceUtils.setHarmonyEnabled(context, false)
                    }
                }
            } else {
                CorePreferenceUtils.setHarmonyEnabled(context, false)
            }
            CorePreferenceUtils.setProductName(context, productName)
        }
        if (CorePreferenceUtils.getProductVersion(context) == null && productVersion != null) {
            CorePreferenceUtils.setProductVersion(context, productVersion)
        }
        // Worked example: a stored time of 0 is replaced by serviceSyncTime. Any nonzero stored
        // time, such as one from an earlier call, is replaced by 21600000, so serviceSyncTime is
        // applied only the first time.
        InAppPreferenceUtils.setConfigInAppV2ServiceSyncTime(
            context,
            if (InAppPreferenceUtils.getConfigInAppV2ServiceSyncTime(context) == 0) serviceSyncTime else 21600000
        )
        // Maintenance start and end keep any stored value and take the configured one only when
        // nothing is stored.
        if (CorePreferenceUtils.getMaintenanceStart(context) == null) {
            CorePreferenceUtils.setMaintenanceStart(context, maintenanceStart)
        }
        if (CorePreferenceUtils.getMaintenanceEnd(context) == null) {
            CorePreferenceUtils.setMaintenanceEnd(context, maintenanceEnd)
        }
        // The remaining settings are overwritten on every call, so the latest configuration wins
        // for them.
        CorePreferenceUtils.setLogLevel(context, logLevel)
        InAppPreferenceUtils.setInAppApiURL(context, urlInAppApi)
        CorePreferenceUtils.setLocationEnabled(context, locationEnabled)
        CorePreferenceUtils.setLocationAccuracy(context, locationAccuracy)
        CorePreferenceUtils.setLocationDistance(context, locationDistance)
        CorePreferenceUtils.setLocationUpdateMinutes(context, locationUpdateMinutes)
        CorePreferenceUtils.setAvoidCypher(context, avoidCypher)
        InAppPreferenceUtils.setClosePopupWhenClicked(context, closePopupWhenClicked)
        InAppPreferenceUtils.setIntentActionDisabled(context, intentActionDisabled)
    }

    /**
     * Starts from a fresh configuration with the given app key and DEBUG logging; each setter
     * returns the builder so calls can be chained.
     */
    class Builder(appKey: String) {
        var configuration: InAppConfiguration = InAppConfiguration()

        init {
            configuration.appKey = appKey
            configuration.logLevel = LogLevel.DEBUG
        }

        fun setDefaultActivity(defaultActivity: String): InAppConfiguration.Builder {
            configuration.defaultActivity = defaultActivity
            return this
        }

        fun setIntentActionDisabled(intentActionDisabled: Boolean): InAppConfiguration.Builder {
            configuration.intentActionDisabled = intentActionDisabled
            return this
        }

        fun setLogDebug(level: LogLevel): InAppConfiguration.Builder {
            configuration.logLevel = level
            return this
        }

        fun setUrlInAppApi(urlInAppApi: String): InAppConfiguration.Builder {
            configuration.urlInAppApi = urlInAppApi
            return this
        }

        fun setClosePopupWhenClicked(closePopupWhenClicked: Boolean): InAppConfiguration.Builder {
            configuration.closePopupWhenClicked = closePopupWhenClicked
            return this
        }

        fun setUrlDeviceApi(urlDeviceApi: String): InAppConfiguration.Builder {
            configuration.urlDeviceApi = urlDeviceApi
            return this
        }

        /**
         * Enabling location also sets accuracy 50, distance 100 and update interval 10 minutes,
         * replacing earlier values. Disabling it leaves any previous values in place.
         */
        fun setLocationEnabled(isLocationEnabled: Boolean): InAppConfiguration.Builder {
            configuration.locationEnabled = isLocationEnabled
            if (isLocationEnabled) {
                configuration.locationAccuracy = 50
                configuration.locationDistance = 100
                configuration.locationUpdateMinutes = 10
            }
            return this
        }

        fun setAutoRequestPermissionLocation(autoRequestPermissionLocation: Boolean): InAppConfiguration.Builder {
            configuration.autoRequestPermissionLocation = autoRequestPermissionLocation
            return this
        }

        fun setAutoRequestPermissionTelephony(autoRequestPermissionTelephony: Boolean): InAppConfiguration.Builder {
            configuration.autoRequestPermissionTelephony = autoRequestPermissionTelephony
            return this
        }

        fun setAvoidCypher(avoidCypher: Boolean): InAppConfiguration.Builder {
            configuration.avoidCypher = avoidCypher
            return this
        }

        fun setProductName(productName: String): InAppConfiguration.Builder {
            configuration.productName = productName
            return this
        }

        fun setProductVersion(productVersion: String): InAppConfiguration.Builder {
            configuration.productVersion = productVersion
            return this
        }

        /**
         * Returns the builder's own instance rather than a copy, so setter calls made after build
         * still change the returned configuration.
         */
        fun build(): InAppConfiguration {
            return configuration
        }
    }

}
