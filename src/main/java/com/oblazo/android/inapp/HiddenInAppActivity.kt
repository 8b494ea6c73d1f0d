/*
 * Activity with no UI of its own, started with an in-app id and a nested action intent. It records
 * an in-app statistic for that action, then hands the action to an overridable handler. The
 * handler launches the action, or falls back to the app's own launch intent, and the activity
 * finishes at once.
 */
package com.oblazo.android.inapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.inapp.Utils.ServiceUtils
import com.oblazo.android.inapp.services.StatisticInAppService

open class HiddenInAppActivity : AppCompatActivity() {

    private val TAG = "HiddenInAppActivity"
    private var log: Log? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log = Log(TAG, this)

        val intent = this.intent
        if (intent != null && intent.hasExtra(StatisticInAppService.EXTRA_INAPP_ID)
            && intent.hasExtra(StatisticInAppService.EXTRA_INTENT_ACTION)) {

            val intentAction: Intent? = intent.getParcelableExtra(StatisticInAppService.EXTRA_INTENT_ACTION)
            intentAction?.let { ServiceUtils.registerInAppStatistics(applicationContext, it) }
            // Also runs when the nested extra is null or not an Intent; the handler then takes the
            // fallback path because a null action resolves to nothing.
            onHandleIntentAction(intentAction)
        }

        // Reached in every case, including when either extra is missing, so this activity never
        // stays on screen.
        finish()
    }

    open fun onHandleIntentAction(intentAction: Intent?) {
        try {
            intentAction?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // A null result means no installed activity matches the action, so the app's launcher
            // intent is started instead.
            if (intentAction?.resolveActivity(packageManager) != null) {
                startActivity(intentAction)
            } else {
                val packageManager = applicationContext.packageManager
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                }
                applicationContext.startActivity(launchIntent)
            }
        } catch (e: Exception) {
            // Failures are only printed, and onCreate still calls finish afterwards.
            e.printStackTrace()
        }
    }
}
