/*
 * Wraps a Device and turns it into the query string and JSON body for the device and topic calls.
 * Each builder overwrites the inherited params and body on this same object and returns it, so the
 * last builder called decides what is sent. getDeviceTopics sets only params and leaves any
 * earlier body in place. The status field decides whether an "enabled" flag is written.
 */
package com.oblazo.android.push.api.requests;

import android.content.Context;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.models.KeyExchange;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.commons.utils.SecretDataUtils;
import com.oblazo.android.push.models.Device;
import com.oblazo.android.push.models.DeviceStatus;
import com.oblazo.android.push.utils.FirebaseUtils;
import com.oblazo.android.push.utils.PushPreferenceUtils;

import java.security.KeyPair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequest extends BaseRequest {
    private static final String TAG = "[IND]DeviceRequest";
    /**
     * Returned by getDevice, and changed in place by postDeviceRequest and putDeviceRequest.
     */
    Device device;
    private String[] topics;
    /**
     * At STATUS_DEFAULT no "enabled" key is written; any other value writes true for STATUS_ENABLE
     * and false otherwise.
     */
    private int status = DeviceStatus.STATUS_DEFAULT;

    public DeviceRequest(Context context) {
        super(context);
        this.device = new Device(context);
    }

    public DeviceRequest(Context context, int status) {
        this(context);
        this.status = status;
    }

    /**
     * Status stays STATUS_DEFAULT with this constructor.
     */
    public DeviceRequest(Context context, JSONObject jsonDevice) {
        super(context);
        this.device = new Device(context, jsonDevice);
    }

    /**
     * If toJson throws, the empty object created first is returned.
     */
    private JSONObject createDeviceJson() {
        JSONObject object = new JSONObject();
        try {
            object = device.toJson();
            if (status != DeviceStatus.STATUS_DEFAULT) {
                object.put("enabled", status == DeviceStatus.STATUS_ENABLE);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return object;
    }

    /**
     * Updates stored preferences from the device and status first, then serializes; an exception
     * at either step leaves the empty object as the result.
     */
    private JSONObject createPUTDeviceJson(int status) {
        JSONObject object = new JSONObject();
        try {
            Device
                    .Companion
                    .updatePreferencesDevice(
                            context,
                            this.device,
                            status
                    );
            object = device.toJson();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return object;
    }

    /**
     * Returns null unless both the server public key and a device key pair exist; with both,
     * SecretDataUtils derives the secured key and data.
     */
    private KeyExchange createQuerySecuredData() {
        KeyExchange securedKeys = null;
        String serverPublicKey =
                CorePreferenceUtils.getSecureSendingAppPublicKey(context);
        KeyPair deviceKeyPairGenerated =
                new SecretDataUtils().getKeyPair(context);
        if (serverPublicKey != null
                && deviceKeyPairGenerated != null) {
            securedKeys =
                    new SecretDataUtils()
                            .getDeviceSecuredKeys(
                                    deviceKeyPairGenerated,
                                    serverPublicKey
                            );
        }
        return securedKeys;
    }

    private String createQueryString() {
        return "deviceId="
                + this.device.getDeviceId();
    }

    /**
     * A null topics array throws NullPointerException, which this catch does not handle; an empty
     * array yields {"topics":[]}.
     */
    private JSONObject createTopicsJson() {
        JSONObject root = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < this.topics.length; i++) {
                jsonArray.put(this.topics[i]);
            }
            root.put("topics", jsonArray);
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return root;
    }

    /**
     * DELETE DEVICE TOPICS REQUEST
     */
    public BaseRequest deleteDeviceTopics() {
        this.params = createQueryString();
        this.body = createTopicsJson();
        return this;
    }

    public Device getDevice() {
        return this.device;
    }

    public BaseRequest getDeviceRequest() {
        this.params = createQueryString();
        this.body = createDeviceJson();
        return this;
    }

    /**
     * GET DEVICE TOPICS REQUEST
     */
    public BaseRequest getDeviceTopics() {
        this.params = createQueryString();
        return this;
    }

    /**
     * Clears the push token on the shared device before serializing, so the body and later
     * getDevice calls carry no token; params are left untouched.
     */
    public DeviceRequest postDeviceRequest() {
        device.setPushToken(null);
        this.body = createDeviceJson();
        return this;
    }

    /**
     * POST DEVICE TOPICS REQUEST
     */
    public BaseRequest postDeviceTopics() {
        this.params = createQueryString();
        this.body = createTopicsJson();
        return this;
    }

    public BaseRequest putDeviceRequest() {
        Log log = new Log(TAG, context);
        /*For PUT DEVICE REQUEST, the URL param should be only the deviceID*/
        this.params = createQueryString();
        /*Firebase notification token*/
        String savedFirebaseToken = FirebaseUtils.INSTANCE.getFirebaseSharedPreferencesToken(context);
        // The Firebase-saved token wins when it is non-empty and differs from the device's. It is
        // written to both the device and push preferences before the body is built.
        if (savedFirebaseToken != null
                && !savedFirebaseToken.equals("")
                && !savedFirebaseToken.equals(device.getPushToken())) {
            log.w("token updated with FirebaseToken").writeLog();
            device.setPushToken(savedFirebaseToken);
            PushPreferenceUtils.Companion.setPushToken(context, savedFirebaseToken);
        }
        this.body = createPUTDeviceJson(status);
        // Put after createPUTDeviceJson, so it overwrites any "enabled" value from the device
        // JSON.
        if (status != DeviceStatus.STATUS_DEFAULT) {
            try {
                this.body.put("enabled", status == DeviceStatus.STATUS_ENABLE);
            } catch (JSONException exc) {
                exc.printStackTrace();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Secured fields are added only when the feature is on and the key exchange yields keys;
        // platform is added only if the body lacks it.
        if (CorePreferenceUtils.getSecuredDataEnabled(context)) {
            KeyExchange securedServerDeviceKeys = createQuerySecuredData();
            if (securedServerDeviceKeys != null) {
                try {
                    body.put("securedKey", securedServerDeviceKeys.getSecuredKey());
                    body.put("securedData", securedServerDeviceKeys.getSecuredData());
                    if (!body.has("platform")) {
                        body.put("platform", device.getPlatform());
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return this;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTopics(String[] topics) {
        this.topics = topics;
    }
}
