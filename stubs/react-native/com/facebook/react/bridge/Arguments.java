// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /**
     * What the bridge does with the arguments of a callback, a promise or an event: only these
     * types cross to JS, anything else throws.
     */
    public static WritableArray fromJavaArgs(Object[] args) {
        WritableArray arguments = createArray();
        for (Object argument : args) {
            if (argument == null) {
                arguments.pushNull();
            } else if (argument instanceof Boolean) {
                arguments.pushBoolean((Boolean) argument);
            } else if (argument instanceof Integer || argument instanceof Double || argument instanceof Float) {
                arguments.pushDouble(((Number) argument).doubleValue());
            } else if (argument instanceof String) {
                arguments.pushString((String) argument);
            } else if (argument instanceof ReadableMap) {
                arguments.pushMap((ReadableMap) argument);
            } else if (argument instanceof ReadableArray) {
                arguments.pushArray((ReadableArray) argument);
            } else {
                throw new RuntimeException("Cannot convert argument of type " + argument.getClass());
            }
        }
        return arguments;
    }
}
