/*
 * Decides whether a stored in-app message may be shown and reports the result through callbacks.
 * One path looks the message up in the local database by code. inAppFilterControl then checks the
 * expiry date, and wasInAppPassedFilterProperties applies the dismiss-forever flag and the show
 * and click limits, raising and saving the show count. The other path scans the JSON registers
 * kept in preferences for a matching id and applies the same kinds of checks to the parsed copy.
 * It removes an expired match from preferences. Each call reaches at most one callback outcome.
 */
package com.oblazo.android.inapp.Utils

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.oblazo.android.inapp.callbacks.GetInAppCallback
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.dao.InAppDatabase
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppErrorCode
import com.oblazo.android.inapp.models.InAppErrorModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

object InAppFilterUtils {

    /**
     * Check if Pop Up was got by id inApp o bufferId
     * @param code inAppCode
     * @param view View
     * @param closeIcon ImageButton
     * @param closeIconDisabled Boolean
     * @param popup Boolean
     * @param callback GetInAppCallback?
     * @param showInAppCallback ShowInAppCallback?
     */
    fun inAppWasGot(
        context: Context,
        code: String,
        view: View?,
        closeIcon: ImageButton?,
        closeIconDisabled: Boolean,
        popup: Boolean,
        callback: GetInAppCallback?,
        showInAppCallback: ShowInAppCallback?
    ) {
        var inApp: InApp? = null
        // The database is opened only for this one lookup and closed right after. If opening fails
        // or no DAO is available, inApp stays null and inAppFilterControl reports notFound.
        val inAppDatabase = InAppDatabase(context).open()
        inAppDatabase?.mInAppDao?.let { dao ->
            inApp = dao.searchInApp(code)
        }
        inAppDatabase?.close()

        inAppFilterControl(
            context,
            inApp,
            view,
            closeIcon,
            closeIconDisabled,
            popup,
            callback,
            showInAppCallback
        )
    }


    /**
     * Check if InApp want show was got by inAppId
     * @param inAppId String
     * @param callback ShowInAppCallback?
     */
    @Throws(ParseException::class, JSONException::class)
    fun inAppWasGot(
        context: Context,
        inAppId: String,
        callback: ShowInAppCallback?
    ) {

        // Expiry strings must match this pattern. Any other format makes parse throw
        // ParseException, which this method declares.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // The stored value is one string holding a JSON array, and each element is an in-app JSON
        // string that is parsed into InApp below.
        val registers = InAppPreferenceUtils.getInAppWasShown(context)
        val jsonArrWas = InAppUtils.convertToJSONArray(registers)
        // Collects every non-empty register except the matched one, so the list can be written
        // back when that match has expired.
        val keptRegisters = JSONArray()
        var expired = false
        var found = false
        var newInApp: InApp? = null
        // An expired match does not end the loop. Scanning goes on, and a later register with the
        // same id that is not expired goes through the checks below and can return before
        // preferences are written.
        for (index in 0 until jsonArrWas.length()) {
            val registerItem = jsonArrWas.getString(index)
            // newInApp keeps the matching register, or stays null when nothing matches.
            val parsedInApp = InApp(jsonArrWas.getString(index))
            if (parsedInApp.inAppId.toString() == inAppId) {
                newInApp = parsedInApp
                found = true
                // A match with no expiry date does not expire.
                val date = newInApp.expiredDate?.let { formatter.parse(it) }
                val now = Date()
                // after is strict, so an expiry exactly at the current instant is not yet expired.
                // A date one second in the past is expired.
                if (date != null && now.after(date)) {
                    expired = true
                } else {
                    // Check if especial dismissForever
                    if (newInApp.properties.dismissForever) {
                        // When the dismiss-forever check matches, didDismissForever is the only
                        // outcome and no counters are changed.
                        if (PopUpUtils.isInAppDismissForever(context, newInApp)) {
                            callback?.didDismissForever(
                                newInApp, InAppErrorUtils.showError(
                                    InAppErrorCode.POPUP_DISMISSED_FOREVER, null
                                )
                            )
                            return
                        }
                    }

                    // A show-once message is capped at one show by overriding numberOfShows on the
                    // parsed copy.
                    val inAppIsOnce = newInApp.isShowOnce
                    if (inAppIsOnce) {
                        newInApp.properties.numberOfShows = 1
                    }

                    if (newInApp.properties.numberOfShows > 0) {
                        val numberOfShow = if (newInApp.properties.numberOfShows > 0) {
                            newInApp.properties.numberOfShows
                        } else {
                            1
                        }
                        val timesShowed = newInApp.inAppShow?.timesShowed

                        // The !! throws when the register carries no show counts. Example: with
                        // numberOfShows 2 and timesShowed 2, the result is didShowManyTimes. With
                        // timesShowed 1, the copy's count becomes 2 and the checks go on.
                        if (timesShowed!! >= numberOfShow) {
                            callback?.didShowManyTimes(
                                newInApp, InAppErrorUtils.showError(
                                    InAppErrorCode.POPUP_WAS_SHOWN_MANY_TIMES,
                                    "Pop Up was shown more than" + newInApp.properties.numberOfShows + " times"
                                )
                            )
                            return
                        } else {
                            newInApp.inAppShow.timesShowed = timesShowed + 1
                        }
                    }

                    var numberOfClicks = 1
                    if (newInApp.properties.numberOfClicks > 0) {
                        numberOfClicks = newInApp.properties.numberOfClicks
                    }
                    // A click limit of zero or less means no limit. Otherwise, a timesClicked at
                    // or above the limit ends with didClickOut. If not, the copy's click count
                    // goes up by one before onSuccess.
                    if (newInApp.properties.numberOfClicks > 0) {
                        val timesClicked = newInApp.inAppShow?.timesClicked
                        if (timesClicked!! >= numberOfClicks) {
                            callback?.didClickOut(newInApp, InAppErrorUtils.showError(
                                InAppErrorCode.POPUP_WAS_CLICKED_MANY_TIMES,
                                "Pop Up was clicked more than " + newInApp.properties.numberOfClicks + " times"
                            )
                            )
                            return
                        }
                        newInApp.inAppShow.timesClicked = timesClicked + 1
                    }

                    // The raised counts exist only on the InApp object handed to onSuccess; this
                    // path writes nothing back to preferences.
                    callback?.onSuccess(newInApp)
                    return
                }

            }

            // The identity check (!==) leaves out exactly the matched object, so an expired match
            // is not kept. Example: with registers [A, B expired and matching, C], kept becomes
            // [A, C].
            if (registerItem != "" && parsedInApp !== newInApp) {
                keptRegisters.put(registerItem)
            }
        }

        if (!found) {
            // No register matched inAppId, so success is reported with null.
            callback?.onSuccess(newInApp)
        }

        if ((found && expired)) {
            callback?.didExpired(
                newInApp, InAppErrorUtils.showError(
                    InAppErrorCode.INAPP_WAS_EXPIRED,
                    null
                )
            )
            // Writing keptRegisters back removes the expired register, so later scans no longer
            // find it.
            InAppPreferenceUtils.setInAppWasShown(context, keptRegisters.toString())
        }
    }

    /**
     * Check if pop was got data
     * @param inApp InApp
     * @param layout View
     * @param buttonClose ImageButton
     * @param canClose Boolean
     * @param isPopUp Boolean
     * @param getCallback GetInAppCallback?
     * @param showCallback ShowInAppCallback?
     */
    private fun inAppFilterControl(
        context: Context, inApp: InApp?, layout: View?,
        buttonClose: ImageButton?, canClose: Boolean, isPopUp: Boolean,
        getCallback: GetInAppCallback?, showCallback: ShowInAppCallback?
    ) {
        //Get And Check Pop Up
        inApp?.let {

            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // A missing expiry date never expires.
            val date = inApp.expiredDate?.let { formatter.parse(it) }
            val now = Date()

            // If the message is not expired, the property filters run. If it is expired,
            // didExpired is reported and everything is passed to ShowInAppUtils.updateInAppGet;
            // this is the only place the view and close-button arguments are used.
            if (date == null || !now.after(date)) {
                val filterError = wasInAppPassedFilterProperties(context, inApp)
                // Any error code other than the three handled here reaches no callback, but the
                // return still stops didFound.
                filterError?.let { error ->
                    when (error.errorCode) {
                        InAppErrorCode.POPUP_DISMISSED_FOREVER -> {
                            getCallback?.didDismissForever(inApp, error)
                        }
                        InAppErrorCode.INAPP_WAS_SHOWN_MANY_TIMES -> {
                            getCallback?.didShowManyTimes(inApp, error)
                        }
                        InAppErrorCode.INAPP_WAS_CLICKED_MANY_TIMES -> {
                            getCallback?.didClickOut(inApp, error)
                        }
                        else -> {}
                    }
                    return
                }

                getCallback?.didFound(inApp)

            } else {
                getCallback?.didExpired(
                    inApp, InAppErrorUtils.showError(
                        InAppErrorCode.INAPP_WAS_EXPIRED,
                        null
                    )
                )

                ShowInAppUtils.updateInAppGet(
                    context,
                    inApp,
                    layout,
                    buttonClose,
                    canClose,
                    isPopUp,
                    getCallback,
                    showCallback
                )
            }
        } ?: run {
            // notFound covers both a missing record and a failed database open.
            getCallback?.notFound()
        }
    }

    /**
     * Check if input value was given by user and check values
     * @param context Context
     * @param inApp InApp to check
     * @return InAppErrorModel? with error
     */
    fun wasInAppPassedFilterProperties(context: Context, inApp: InApp): InAppErrorModel? {

        //Check if especial dismiss forever
        if (inApp.properties.dismissForever && inApp.inAppShow.wasDismissed) {
            // Dismiss-forever with a recorded dismissal is checked first and registered through
            // ShowInAppUtils.addDismissForever. It returns before the show and click counts are
            // read or changed.
            ShowInAppUtils.addDismissForever(context, inApp)
            return InAppErrorUtils.showError(InAppErrorCode.POPUP_DISMISSED_FOREVER, null)
        }

        val filterTimesShow = inApp.properties.numberOfShows
        val filterTimesShowed = inApp.inAppShow?.timesShowed
        val filterTimesClicked = inApp.properties.numberOfClicks
        val filterTimesClicks = inApp.inAppShow?.timesClicked

        // A null counter, or a limit of zero or less, skips the show check. Example: with
        // numberOfShows 3 and timesShowed 2, the count is saved as 3 and the check passes. The
        // next call finds 3 >= 3 and returns the error.
        filterTimesShowed?.let {
            if (filterTimesShow > 0) {
                if (filterTimesShowed >= filterTimesShow) {
                    return InAppErrorUtils.showError(
                        InAppErrorCode.INAPP_WAS_SHOWN_MANY_TIMES,
                        "InApp was shown more than" + inApp.properties.numberOfShows + " times"
                    )
                }

                // The raised count is saved through a new database connection before the click
                // check runs. A later click-limit error therefore still leaves the show counted.
                val database = InAppDatabase(context).open()
                inApp.inAppShow.timesShowed = it + 1
                database?.mInAppDao?.updateInAppField(inApp)
                database?.close()
            }
        }

        // Clicks are only compared here; they are never raised or saved.
        filterTimesClicks?.let {
            if (filterTimesClicked > 0) {
                if (filterTimesClicks >= filterTimesClicked) {
                    return InAppErrorUtils.showError(
                        InAppErrorCode.INAPP_WAS_CLICKED_MANY_TIMES,
                        "InApp was clicked more than " + inApp.properties.numberOfClicks + " times"
                    )
                }
            }
        }

        // Null means every filter passed.
        return null

    }

}
