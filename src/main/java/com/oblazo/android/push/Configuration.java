/*
 * Holds the push SDK settings and writes them into shared preferences through updateConfiguration.
 * They come from one of two sources: the Builder used by the host app, or the constructor that
 * parses the "configuration" object of an API response. The force flag, set through the
 * two-argument updateConfiguration, separates the two cases. Without it, Builder-owned values such
 * as log level, API URLs and the wifi filter are written, and most server-driven values are stored
 * only where none exists yet. With it, server-driven values overwrite what is stored. Several
 * nullable fields are skipped when null instead of being written.
 */
package com.oblazo.android.push;

import android.content.Context;

import com.oblazo.android.commons.CoreConfiguration;
import com.oblazo.android.commons.models.LayoutBasic;
import com.oblazo.android.commons.models.LogLevel;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.commons.utils.SecretDataUtils;
import com.oblazo.android.commons.utils.Utils;
import com.oblazo.android.push.utils.PushPreferenceUtils;
import com.oblazo.android.push.utils.ServiceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In charge of the configuration of the SDK
 */
public class Configuration extends CoreConfiguration {

    /**
     * Keys read from the "configuration" object of the API response; start and end are nested one
     * level deeper, inside the maintenance window object.
     */
    private static final String JSON_CONFIGURATION = "configuration";
    private static final String JSON_ENABLED = "enabled";
    private static final String JSON_LOCATION_ENABLED = "locationEnabled";
    private static final String JSON_LOCATION_ACCURACY = "locationAccuracy";
    private static final String JSON_LOCATION_DISTANCE = "locationDistance";
    private static final String JSON_LOCATION_UPDATE_MINUTES = "locationUpdateMinutes";
    private static final String JSON_SERVICE_SYNC_TIME = "serviceSyncTime";

    private static final String JSON_MAINTENANCE_WINDOW = "maintenanceWindow";
    private static final String JSON_START = "start";
    private static final String JSON_END = "end";
    private static final String JSON_INBOX_AUTH_MODE = "inboxAuthMode";
    private static final String JSON_SECURE_SENDING_ENABLED = "secureSendingEnabled";
    private static final String JSON_SECURE_SENDING_APP_PUBLICKEY = "secureSendingAppPublicKey";

    private static final String JSON_NETWORK_EVENTS_ENABLED =  "networkEventsEnabled";
    private static final String JSON_NETWORK_UPDATE_MINUTES_EVENT =  "networkUpdateMinutes";
    private static final String JSON_INAPP_ENABLED = "inAppEnabled";
    /**
     * Network event settings are filled only from the server JSON; the Builder never sets them, so
     * a built instance keeps false and 0.
     */
    private boolean networkEventsEnabled = false;
    private int networkUpdateMinutes = 0;
    /**
     * Set only by the Builder; the stored copy is written on non-forced updates and later combined
     * with the server's networkEventsEnabled.
     */
    private boolean wifiFilterEnabled = false;
    /**
     * Null means the response had no inAppEnabled key, so the stored preference is left as it is;
     * isInAppEnabled reads null as false.
     */
    private Boolean inAppEnabled = null;
    private String inboxAuthMode = null;
    /**
     * Kept as the strings "true" or "false" instead of a boolean, so null can mean the key was
     * absent and the preference is left untouched.
     */
    private String secureSendingEnabled;
    private String secureSendingAppPublicKey;
    private String senderId;

    private String urlInboxApi = "https://inbox-api.vendor.example/v1";
    private LayoutBasic layoutBasic = null;
    /**
     * Set only by updateConfiguration(Context, boolean) and never reset, so later one-argument
     * calls on the same instance keep the last value.
     */
    private boolean force;
    private static final String JSON_LAYOUT_BASIC = "layoutBasic";
    private boolean alwaysLaunchOnInit = false;
    private Boolean autoRequestPushPermission = true;


    /**
     * Only the Builder uses this constructor; the product name may later be switched to "harmony"
     * inside updateConfiguration.
     */
    private Configuration() {
        setProductName("android");
        setProductVersion("5.11.1");
    }

    /**
     * Method in charge of validating and updating the data of the local configuration.
     * <p>
     * Loading the received information into SharedPreferences.
     *
     * @param context Application context
     */
    @Override
    public void updateConfiguration(Context context) {
        // Used only to log the secure-sending key at the end of the method.
        Log log = new Log("[IND][CONFIG]", context);
        // The default activity is written only when it differs from the stored one, and a null
        // value never clears it.
        if (getDefaultActivity() != null && (CorePreferenceUtils.getDefaultActivity(context) == null || !CorePreferenceUtils.getDefaultActivity(context).equals(getDefaultActivity()))) {
            CorePreferenceUtils.setDefaultActivity(context, getDefaultActivity());
        }
        if (inAppEnabled != null) {
            CorePreferenceUtils.setInAppConfigurationEnabled(context, inAppEnabled);
        }
        // A value of 0 is never written here. The flag is written only when getEnabled() is
        // nonzero and either the stored flag is already on or force is set. So a stored "off"
        // stays off unless the update is forced.
        if (!CorePreferenceUtils.getApiEnabled(context) && !force) {
            // Do nothing
        } else if (getEnabled() == 0) {
            // Do nothing
        } else {
            CorePreferenceUtils.setApiEnabled(context, getEnabled());
        }
        if (getAppKey() != null) {
            CorePreferenceUtils.setAppKey(context, getAppKey());
        }
        if(senderId != null){
            PushPreferenceUtils.Companion.setSenderId(context, senderId);
        }
        // The product name is stored only on the first run or when forced. Before it is stored,
        // the harmony flag is resolved, which can change the name itself.
        if (CorePreferenceUtils.getProductName(context) == null || force) {
            if (getProductName() != null) {
                if (!ServiceUtils.isGoogleServicesEnabled(context)) {
                    // Looked up by name, so this module has no compile-time dependency on the HMS
                    // helper. A null result skips the check and leaves the harmony flag unwritten.
                    Class hmsClass = Utils.INSTANCE.isImplementedClass("com.oblazo.android.hms.utils.HMSUtils");
                    if (hmsClass != null) {
                        try {
                            Method method = hmsClass.getDeclaredMethod("isHarmonyEnabled", Context.class);
                            Boolean isHarmonyEnabled = (Boolean) method.invoke(hmsClass, context);
                            // A null result from the reflective call counts as false.
                            if (isHarmonyEnabled != null && isHarmonyEnabled) {
                                CorePreferenceUtils.setHarmonyEnabled(context, true);
                                // This changes the name on this instance, so the write below
                                // stores "harmony" instead of the default "android".
                                setProductName("harmony");
                            } else {
                                CorePreferenceUtils.setHarmonyEnabled(context, false);
                            }
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            e.printStackTrace();
                            // Any reflection failure falls back to treating the device as
                            // non-Harmony.
                            CorePreferenceUtils.setHarmonyEnabled(context, false);
                        }
                    }
                } else {
                    CorePreferenceUtils.setHarmonyEnabled(context, false);
                }
                CorePreferenceUtils.setProductName(context, getProductName());
            }
        }
        if (CorePreferenceUtils.getProductVersion(context) == null || force) {
            if (getProductVersion() != null) {
                CorePreferenceUtils.setProductVersion(context, getProductVersion());
            }
        }
        // A stored sync time of 0 counts as unset, so the first run always writes this instance's
        // value.
        if (CorePreferenceUtils.getServiceSyncTime(context) == 0 || force) {
            CorePreferenceUtils.setServiceSyncTime(context, getServiceSyncTime());
        }
        if (CorePreferenceUtils.getMaintenanceStart(context) == null || force) {
            CorePreferenceUtils.setMaintenanceStart(context, getMaintenanceStart());
        }
        if (CorePreferenceUtils.getMaintenanceEnd(context) == null || force) {
            CorePreferenceUtils.setMaintenanceEnd(context, getMaintenanceEnd());
        }

        // Under force, these values overwrite the stored ones without a null check; an absent
        // inboxAuthMode is written as null.
        if (force) {
            CorePreferenceUtils.setLocationEnabled(context, getLocationEnabled());
            CorePreferenceUtils.setLocationAccuracy(context, getLocationAccuracy());
            CorePreferenceUtils.setLocationDistance(context, getLocationDistance());
            CorePreferenceUtils.setLocationUpdateMinutes(context, getLocationUpdateMinutes());
            PushPreferenceUtils.Companion.setNetworkUpdateMinutes(context, networkUpdateMinutes);
            CorePreferenceUtils.setInboxAuthMode(context, inboxAuthMode);
        }

        // Network events end up enabled in one of two cases: this instance's wifiFilterEnabled is
        // true and the stored events flag is already on, or the stored wifi filter is on and this
        // instance's networkEventsEnabled is true. A built instance supplies the first half and a
        // parsed response the second. For example, after init stores the filter as true, a
        // response with networkEventsEnabled true takes the else branch and ends with true. The
        // filter preference is written below this block, so the check always sees the value stored
        // by an earlier run.
        if (wifiFilterEnabled && PushPreferenceUtils.Companion.getNetworkEventsEnabled(context)) {
            PushPreferenceUtils.Companion.setNetworkEventsEnabled(context, true);
        } else {
            PushPreferenceUtils.Companion.setNetworkEventsEnabled(context, false);
            if (PushPreferenceUtils.Companion.getWifiFilterEnabled(context) && networkEventsEnabled) {
                PushPreferenceUtils.Companion.setNetworkEventsEnabled(context, true);
            } else {
                PushPreferenceUtils.Companion.setNetworkEventsEnabled(context, false);
            }
        }

        // In this class, these values are set only by the Builder. A forced update from a parsed
        // response therefore leaves them stored as they were, instead of writing that instance's
        // defaults.
        if (!force) {
            PushPreferenceUtils.Companion.setWifiFilterEnabled(context, wifiFilterEnabled);
            CorePreferenceUtils.setLogLevel(context, getLogLevel());
            CorePreferenceUtils.setApiURL(context, getUrlDeviceApi());
            CorePreferenceUtils.setInBoxApiURL(context, urlInboxApi);
            PushPreferenceUtils.Companion.setAlwaysLaunchOnInit(context, alwaysLaunchOnInit);
            CorePreferenceUtils.setAvoidCypher(context, getAvoidCypher());
        }
        // Null leaves the stored layout unchanged; the JSON constructor only ever sets custom.
        if (layoutBasic != null) {
            PushPreferenceUtils.Companion.setLayoutBasic(context, layoutBasic);
        }
        // The enabled preference follows the string exactly. The key is stored, after cleanKey,
        // only when sending is enabled and a key was received; otherwise any earlier stored key
        // stays.
        if (secureSendingEnabled != null) {
            CorePreferenceUtils.setSecuredDataEnabled(context, secureSendingEnabled.equals("true"));
            if(secureSendingEnabled.equals("true") && secureSendingAppPublicKey != null){
                String cleanedKey =  new SecretDataUtils().cleanKey(secureSendingAppPublicKey);
                log.d("updateConfiguration: "+ cleanedKey).writeLog();
                CorePreferenceUtils.setSecureSendingAppPublicKey(context,cleanedKey);
            }
        }
    }

    /**
     * Method in charge of validating and updating the data of the local configuration.
     * <p>
     * Loading the received information into SharedPreferences.
     *
     * @param context Application context
     * @param force   Force update all the configuration
     */
    public void updateConfiguration(Context context, boolean force) {
        // The flag stays set on this instance after the call returns.
        this.force = force;
        updateConfiguration(context);
    }

    public Boolean getAutoRequestPushPermission() {
        return autoRequestPushPermission;
    }

    public void setAutoRequestPushPermission(Boolean autoRequestPushPermission) {
        this.autoRequestPushPermission = autoRequestPushPermission;
    }
    public String getInboxauthMode() {
        return inboxAuthMode;
    }
    public String getSecureSendingAppPublicKey() {
        return secureSendingAppPublicKey;
    }
    public String getSenderId() {
        return senderId;
    }

    public static class Builder {

        /**
         * Built up in place; build hands out this same object, so setters called after build still
         * change it.
         */
        Configuration configuration;

        public Builder(String appKey, String senderId) {
            configuration = new Configuration();
            configuration.setAppKey(appKey);
            configuration.senderId = senderId;
            // Log level starts at DEBUG unless setLogDebug overrides it.
            configuration.setLogLevel(LogLevel.DEBUG);
        }

        public Configuration build() {
            return this.configuration;
        }


        public Builder setAlwaysLaunchOnInit(boolean alwaysLaunchOnInit) {
            this.configuration.alwaysLaunchOnInit = alwaysLaunchOnInit;
            return this;
        }

        public Builder setAutoRequestPermissionLocation(boolean autoRequestPermissionLocation) {
            this.configuration.setAutoRequestPermissionLocation(autoRequestPermissionLocation);
            return this;
        }

        public Builder setAutoRequestPermissionTelephony(boolean autoRequestPermission) {
            this.configuration.setAutoRequestPermissionTelephony(autoRequestPermission);
            return this;
        }

        public Builder setAutoRequestPushPermission(boolean autoRequestPushPermission){
            this.configuration.autoRequestPushPermission = autoRequestPushPermission;
            return this;
        }

        public Builder setAvoidCypher(boolean avoidCypher) {
            this.configuration.setAvoidCypher(avoidCypher);
            return this;
        }

        public Builder setDefaultActivity(String defaultActivity) {
            this.configuration.setDefaultActivity(defaultActivity);
            return this;
        }

        public Builder setLayoutBasic(LayoutBasic layoutBasic) {
            this.configuration.layoutBasic = layoutBasic;
            return this;
        }

        public Builder setLogDebug(LogLevel logLevel) {
            this.configuration.setLogLevel(logLevel);
            return this;
        }

        public Builder setProductName(String productName) {
            this.configuration.setProductName(productName);
            return this;
        }

        public Builder setProductVersion(String productVersion) {
            this.configuration.setProductVersion(productVersion);
            return this;
        }

        public Builder setUrlDeviceApi(String urlDeviceApi) {
            this.configuration.setUrlDeviceApi(urlDeviceApi);
            return this;
        }

        public Builder setUrlInboxApi(String urlInboxApi) {
            this.configuration.urlInboxApi = urlInboxApi;
            return this;
        }

        public Builder wifiFilterEnabled(boolean wifiFilterEnabled) {
            this.configuration.wifiFilterEnabled = wifiFilterEnabled;
            return this;
        }
    }

    /**
     * Creates the configuration from parsing the received JSON in the api response.
     * @param jsonConfig The json of the parsing configuration
     */
    public Configuration(JSONObject jsonConfig) {
        // A response without an "enabled" key keeps the platform on. "enabled": false becomes 0,
        // which updateConfiguration never writes to preferences.
        setEnabled(1);   // the default value of api enabled is on
        if (jsonConfig != null) {

            try {
                // If the "configuration" object is missing, only the enabled default is set.
                if (jsonConfig.has(JSON_CONFIGURATION)) {
                    JSONObject configuration = jsonConfig.getJSONObject(JSON_CONFIGURATION);
                    if (configuration.has(JSON_ENABLED)) {
                        setEnabled(configuration.getBoolean(JSON_ENABLED) ? 1 : 0);
                    }
                    if (configuration.has(JSON_LOCATION_ENABLED)) {
                        setLocationEnabled(configuration.getBoolean(JSON_LOCATION_ENABLED));
                    }
                    if (configuration.has(JSON_LOCATION_ACCURACY)) {
                        setLocationAccuracy(configuration.getInt(JSON_LOCATION_ACCURACY));
                    }
                    if (configuration.has(JSON_LOCATION_DISTANCE)) {
                        setLocationDistance(configuration.getInt(JSON_LOCATION_DISTANCE));
                    }
                    if (configuration.has(JSON_LOCATION_UPDATE_MINUTES)) {
                        setLocationUpdateMinutes(configuration.getInt(JSON_LOCATION_UPDATE_MINUTES));
                    }
                    if (configuration.has(JSON_SERVICE_SYNC_TIME)) {
                        setServiceSyncTime(configuration.getInt(JSON_SERVICE_SYNC_TIME));
                    }

                    if (configuration.has(JSON_NETWORK_UPDATE_MINUTES_EVENT)) {
                        networkUpdateMinutes = configuration.getInt(JSON_NETWORK_UPDATE_MINUTES_EVENT);
                    }

                    if (configuration.has(JSON_NETWORK_EVENTS_ENABLED)) {
                        networkEventsEnabled = configuration.getBoolean(JSON_NETWORK_EVENTS_ENABLED);
                    }


                    if (configuration.has(JSON_MAINTENANCE_WINDOW)) {
                        JSONObject jsonMaintenanceWindow = configuration.getJSONObject(JSON_MAINTENANCE_WINDOW);
                        if (jsonMaintenanceWindow.has(JSON_START)) {
                            setMaintenanceStart(jsonMaintenanceWindow.getString(JSON_START));
                        }
                        if (jsonMaintenanceWindow.has(JSON_END)) {
                            setMaintenanceEnd(jsonMaintenanceWindow.getString(JSON_END));
                        }
                    }

                    if (configuration.has(JSON_INAPP_ENABLED)) {
                        inAppEnabled = configuration.getBoolean(JSON_INAPP_ENABLED);
                    }

                    if (configuration.has(JSON_INBOX_AUTH_MODE)) {
                        inboxAuthMode = configuration.getString(JSON_INBOX_AUTH_MODE);
                    }
                    if(configuration.has(JSON_SECURE_SENDING_ENABLED)){
                        secureSendingEnabled = configuration.getBoolean(JSON_SECURE_SENDING_ENABLED) ? "true" : "false";
                    }
                    if(configuration.has(JSON_SECURE_SENDING_APP_PUBLICKEY)){
                        secureSendingAppPublicKey = configuration.getString(JSON_SECURE_SENDING_APP_PUBLICKEY);
                    }
                    if (configuration.has(JSON_LAYOUT_BASIC)) {
                        String layout = configuration.getString(JSON_LAYOUT_BASIC);
                        // Any layout name other than custom leaves layoutBasic null.
                        if (layout.equals(LayoutBasic.custom.name())) {
                            layoutBasic = LayoutBasic.custom;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isForce() {
        return force;
    }

    /**
     * True only when the server explicitly sent true.
     */
    public boolean isInAppEnabled() {
        return inAppEnabled != null && inAppEnabled;
    }

    public boolean isLocationEnabled() {
        return getLocationEnabled();
    }

    public boolean isNetworkEventsEnabled() {
        return networkEventsEnabled;
    }

    public boolean isPlatformEnabled() {
        // Only exactly 1 counts as enabled.
        return (getEnabled() == 1);
    }


}
