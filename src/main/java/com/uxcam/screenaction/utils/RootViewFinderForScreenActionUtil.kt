/*
 * Reads internal window-manager fields by reflection to pair each shown root view of the activity
 * with its screen bounds and layout params, trying "mWindowManager" before falling back to
 * "mGlobal".
 */
package com.uxcam.screenaction.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import com.uxcam.screenaction.models.ViewRootData

/*
* Collects the shown root views of the activity's windows through reflection on the window manager.
* */
fun findViewRoots(activity: Activity): ArrayList<ViewRootData> {
    var windowManager: Any
    val list: ArrayList<ViewRootData> = ArrayList()
    try {
        // Any Throwable from this lookup switches to the "mGlobal" field.
        ReflectionUtil.findFieldFlutter("mWindowManager", activity.windowManager.javaClass)
        windowManager = ReflectionUtil.getFieldValueFlutter("mWindowManager", activity.windowManager)
    } catch (ignored: Throwable) {
        windowManager = ReflectionUtil.getFieldValueFlutter("mGlobal", activity.windowManager)
    }

    val viewList = ReflectionUtil.getFieldValue("mRoots", windowManager) as List<*>
    val params = ReflectionUtil.getFieldValue("mParams", windowManager) as List<*>

    // Roots and params are paired by index, so both lists must line up.
    val viewArr = viewList.toTypedArray()
    val paramsArr = params.toTypedArray()

    for (i in viewArr.indices) {
        val view = ReflectionUtil.getFieldValue("mView", viewArr[i]) as View
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // For location (10, 20) and a 100x50 view, this gives Rect(10, 20, 110, 70).
        val rect = Rect(location[0], location[1], view.width + location[0], view.height + location[1])
        // Hidden roots are skipped.
        if (view.isShown) {
            list.add(ViewRootData(view, rect, paramsArr[i] as WindowManager.LayoutParams))
        }
    }
    return list
}
