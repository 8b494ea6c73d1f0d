// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
// An array backed by an ArrayList; toString gives its JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Stores pushed values as they are and casts them back in the getters; getType goes through
 * JavaOnlyMap.typeOf, and toJson turns nested maps and arrays into JSON through
 * JavaOnlyMap.toJsonValue.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.backingList.addAll(Arrays.asList(values));
        return array;
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public int getInt(int index) {
        return ((Number) backingList.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return JavaOnlyMap.typeOf(backingList.get(index));
    }

    @Override
    public void pushNull() {
        backingList.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        backingList.add(value);
    }

    @Override
    public void pushInt(int value) {
        backingList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        backingList.add(value);
    }

    @Override
    public void pushString(String value) {
        backingList.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        backingList.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        backingList.add(value);
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Object value : backingList) {
            json.put(JavaOnlyMap.toJsonValue(value));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
