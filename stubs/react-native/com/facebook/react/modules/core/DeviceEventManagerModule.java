// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
// Recorder keeps each emitted event, in order, for the host to read; data the bridge can't carry
// throws, as it does there.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.Arguments;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    public static class Recorder implements RCTDeviceEventEmitter {
        public final List<Map.Entry<String, Object>> events = new CopyOnWriteArrayList<>();

        @Override
        public void emit(String eventName, Object data) {
            Arguments.fromJavaArgs(new Object[] {data});
            events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }
    }
}
