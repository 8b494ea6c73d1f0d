package com.oblazo.android.inapp.Utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

import com.oblazo.android.inapp.dao.InAppDatabase
import com.oblazo.android.inapp.models.InApp

object PopUpUtils {


    /*
    * One week in milliseconds
    */
    const val ONE_WEEK: Long = 604800000

    /*
    * One month in milliseconds
    */
    const val ONE_MONTH: Long = 2419200000

    /**
     * Function to get the scale factor that fits the pop up size into the screen.
     */
    fun scalePopUp(widthWebview: Float, heightWebview: Float): Double {
        var ratio = 1.0

        // Uses system display metrics, so the result is the physical screen size in pixels,
        // independent of any activity window.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toDouble()
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toDouble()

        val scaleByWidth: Double = if (widthWebview > screenWidth)
            screenWidth / widthWebview.toDouble()
        else
            1.0

        val scaleByHeight: Double = if (heightWebview > screenHeight)
            screenHeight / heightWebview.toDouble()
        else
            1.0

        // When only one side overflows, the smaller ratio wins and is cut by a further 10% margin;
        // e.g. 2160 wide on a 1080 screen gives 0.5 * 0.9 = 0.45.
        if (scaleByHeight != scaleByWidth) {
            //1º: Verify which ratio is lesser
            //2º: Reduce that ratio
            if (scaleByWidth < scaleByHeight) {
                ratio = scaleByWidth * .9
            } else {
                ratio = scaleByHeight * .9
            }
        } else {
            // Equal ratios, including the case where nothing overflows, are returned without the
            // 10% margin, so a fitting pop up keeps ratio 1.0.
            ratio = scaleByHeight
        }
        return ratio
    }

    /**
     * Function to change a value dp in a value px
     */
    fun changeToDP(context: Context, dip: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            context.resources.displayMetrics
        )
    }

    /**
     * Function to set the view to full screen.
     */
    fun fullScreenResize(
        widthWebview: Int,
        heightWebview: Int
    ): DoubleArray {
        // Targets 90% of the screen on each axis; a 1080x1920 screen gives 972x1728.
        val screenWidth = (Resources.getSystem().displayMetrics.widthPixels * 0.90)
        val screenHeight = (Resources.getSystem().displayMetrics.heightPixels * 0.90)
        val differenceWidth = screenWidth - widthWebview
        val differenceHeight = screenHeight - heightWebview

        // If the view overflows on either axis, the 90% screen box is returned as is and the
        // aspect ratio is not kept.
        if (differenceWidth >= 0 && differenceHeight >= 0) {
            // Both sides grow by the same amount, the smaller gap, so the view stays inside the
            // box; e.g. 500x800 into 972x1728 grows by 472 to 972x1272.
            if (differenceWidth > differenceHeight) {
                //Calculate by height
                return doubleArrayOf(
                    widthWebview + differenceHeight,
                    heightWebview + differenceHeight
                )
            } else {
                //Calculate by width
                return doubleArrayOf(
                    widthWebview + differenceWidth,
                    heightWebview + differenceWidth
                )
            }
        }
        return doubleArrayOf(screenWidth, screenHeight)
    }

    /**
     * Function to mark the In App as dismissed and update it in the database.
     */
    fun addNewInAppToDismissForever(
        context: Context,
        inApp: InApp
    ) {
        val dataBase = InAppDatabase(context).open()

        inApp.inAppShow.wasDismissed = true
        // The update is skipped when the DAO is null, but the flag is still set on the in-memory
        // object.
        dataBase.mInAppDao?.updateInAppField(inApp)

        dataBase.close()

    }

    /**
     * Function to check if the In App stored in the database is dismissed forever.
     */
    @Deprecated("Use ShowInAppUtils.inAppValidations")
    fun isInAppDismissForever(
        context: Context,
        inApp: InApp
    ):
            Boolean {

        val dataBase = InAppDatabase(context).open()
        val inAppDb = dataBase.mInAppDao?.searchInApp(inApp.schema.code)

        if (inAppDb != null) {

            // Both the configured dismissForever property and the stored wasDismissed flag must be
            // set.
            if (inAppDb.properties.dismissForever && inAppDb.inAppShow.wasDismissed) {
                dataBase.close()
                return true
            }

        }

        dataBase.close()

        return false

    }

}
