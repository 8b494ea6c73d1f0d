// Stand-in for React Native's bridge (stubs/react-native): the JVM can't load its native runtime.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Empty; React Native's declares getName and createViewInstance.
 */
public abstract class ViewManager<T extends View, C> {
}
