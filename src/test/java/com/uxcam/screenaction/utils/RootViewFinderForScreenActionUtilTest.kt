/*
 * Checks findViewRoots on a Robolectric activity as windows appear and disappear. At first the
 * only root is the activity's decor view, with the base application window type. After an
 * AlertDialog is shown and the main looper idled, the dialog's root follows it, with a rect
 * spanning its screen position plus its size. After hide, only the activity's root remains.
 */
package com.uxcam.screenaction.utils

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootViewFinderForScreenActionUtilTest {

    @Test
    fun findsTheShownRootViewsOfTheActivityAndItsDialog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val roots = findViewRoots(activity)
        assertEquals(listOf(activity.window.decorView), roots.map { it.view })
        assertEquals(WindowManager.LayoutParams.TYPE_BASE_APPLICATION, roots[0].layoutParams.type)

        val dialog = AlertDialog.Builder(activity).setMessage("shown").create()
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        val withDialog = findViewRoots(activity)
        assertEquals(listOf(activity.window.decorView, dialog.window!!.decorView), withDialog.map { it.view })
        val dialogRoot = withDialog[1]
        val location = IntArray(2).also { dialogRoot.view.getLocationOnScreen(it) }
        // The right edge is the screen x plus the width, so a view at x 40 that is 640 wide gives
        // 680. The bottom is derived the same way from y and height.
        assertEquals(location[0] + dialogRoot.view.width, dialogRoot.rect.right)
        assertEquals(location[1] + dialogRoot.view.height, dialogRoot.rect.bottom)
        assertTrue(dialogRoot.rect.width() > 0)

        // hide leaves the dialog's window in place, yet findViewRoots no longer returns it.
        dialog.hide()
        assertEquals(listOf(activity.window.decorView), findViewRoots(activity).map { it.view })
    }
}
