// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
package com.facebook.react.bridge;

/**
 * Lacks getBoolean, getDouble and getArray, which React Native declares.
 */
public interface ReadableArray {
    int size();

    int getInt(int index);

    String getString(int index);

    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
