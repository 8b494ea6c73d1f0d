// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
package com.facebook.react.bridge;

/**
 * Lacks getDouble, which React Native's ReadableMap declares.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();
}
