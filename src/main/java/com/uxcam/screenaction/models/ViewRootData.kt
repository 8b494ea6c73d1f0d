package com.uxcam.screenaction.models

import android.graphics.Rect
import android.view.View
import android.view.WindowManager

/*
* A shown root view of a window, with its screen bounds and the window's layout params.
* */
data class ViewRootData(val view: View, val rect: Rect, val layoutParams: WindowManager.LayoutParams)
