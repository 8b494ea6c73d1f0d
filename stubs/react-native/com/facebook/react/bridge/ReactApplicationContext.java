// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
// The host sets the current activity through onHostResume; getJSModule hands out the one event
// emitter of this context, which records every emit.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.Recorder emitter = new DeviceEventManagerModule.Recorder();
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only RCTDeviceEventEmitter casts; React Native serves any JavaScript module.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
