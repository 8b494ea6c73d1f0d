/*
 * Fetches in-app messages by code, stamps them with creation and expiry times, keeps them in a
 * local database and hands them to InAppNotification to render either inside a WebView or as a
 * popup. inAppValidations is the entry point: after a format check it asks InAppFilterUtils for a
 * stored record through a GetInAppCallback, shows a found record directly, fetches a missing one
 * remotely through createInApp or createPopUp, and forwards filter outcomes to the
 * ShowInAppCallback. updateInAppGet refetches a stored record, merges the fresh data into it with
 * updateInAppDb and re-runs the filter checks before showing. Every database write here opens and
 * closes its own InAppDatabase instance.
 */
package com.oblazo.android.inapp.Utils

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton

import com.oblazo.android.commons.models.ErrorMessage
import com.oblazo.android.commons.models.ErrorModel
import com.oblazo.android.inapp.InAppOblazo
import com.oblazo.android.inapp.callbacks.GetInAppCallback
import com.oblazo.android.inapp.callbacks.InAppCallback
import com.oblazo.android.inapp.callbacks.ShowInAppCallback
import com.oblazo.android.inapp.dao.InAppDatabase
import com.oblazo.android.inapp.models.InApp
import com.oblazo.android.inapp.models.InAppErrorCode
import com.oblazo.android.inapp.models.InAppErrorModel
import com.oblazo.android.inapp.models.InAppNotification

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object ShowInAppUtils {

    /**
     * Fetches the message remotely and, on success, saves it through addNewInApp before rendering
     * it, so the record in the database already carries the new dates when showInApp runs;
     * failures are reported together with the given webView.
     */
    fun createInApp(context: Context?, webView: WebView?, inAppCode: String?, show: ShowInAppCallback?){
        InAppOblazo.inAppGet(context, inAppCode, object: InAppCallback(context){
            override fun onFail(errorModel: ErrorModel) {
                show?.onFail(inAppCode, webView, errorModel.errorMessage.errorMessage)
            }

            override fun onError(errorId: Int, errorMessage: String?, errorDescription: String?) {
                // The base handler runs first, then the error message alone, without errorId or
                // errorDescription, is forwarded to the caller.
                super.onError(errorId, errorMessage, errorDescription)
                show?.onFail(inAppCode, webView, errorMessage)
            }

            override fun onSuccess(inApp: InApp) {
                // With a null context a successful fetch is neither stored nor shown, and no
                // callback fires.
                context?.let {
                    InAppNotification.showInApp(
                        it,
                        webView,
                        addNewInApp(it, inApp),
                        show
                    )
                }
            }
        })
    }

    /**
     * Same flow as createInApp but rendered as a popup, and failures always report a null view
     * because no WebView is involved.
     */
    fun createPopUp(
        view: View?,
        context: Context?,
        inAppCode: String?,
        closeIcon: ImageButton?,
        closeIconDisabled: Boolean,
        show: ShowInAppCallback?
    ){
        InAppOblazo.inAppGet(context, inAppCode, object: InAppCallback(context){
            override fun onFail(errorModel: ErrorModel) {
                show?.onFail(inAppCode, null, errorModel.errorMessage.errorMessage)
            }

            override fun onError(errorId: Int, errorMessage: String?, errorDescription: String?) {
                super.onError(errorId, errorMessage, errorDescription)
                show?.onFail(inAppCode, null, errorMessage)
            }

            override fun onSuccess(inApp: InApp) {
                context?.let {
                    InAppNotification.showPopUp(
                        it,
                        view,
                        addNewInApp(it, inApp),
                        closeIcon,
                        closeIconDisabled,
                        show
                    )
                }

            }
        })
    }

    /**
     * Mutates the passed object and returns that same instance. The dates have no zone suffix and
     * are formatted in the device's default time zone. For example, cacheTtl 300 gives an expiry
     * 300 × 1000 = 300000 ms, five minutes, after creation.
     */
    fun addNewInApp(context: Context, inApp: InApp): InApp {
        val sdf  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        inApp.creationDate = sdf.format(System.currentTimeMillis())
        if (inApp.cacheTtl != null) {
            // cacheTtl is in seconds, so it is widened to Long before multiplying by 1000 to keep
            // large values from overflowing Int.
            inApp.expiredDate = sdf.format(System.currentTimeMillis() + inApp.cacheTtl.toLong() * 1000)
        } else {
            // default expiry of one hour
            inApp.expiredDate = sdf.format(System.currentTimeMillis() + 3600000)
        }
        // If mInAppDao is null nothing is stored, yet the stamped inApp is still returned to the
        // caller.
        val inAppDatabase = InAppDatabase(context).open()
        inAppDatabase.mInAppDao?.addNewInApp(inApp)
        inAppDatabase.close()
        return inApp
    }

    /**
     * Decides between showing a cached record and fetching a new one; the popup flag selects the
     * renderer on both paths.
     */
    fun inAppValidations(
        context: Context,
        view: View,
        inAppCode: String,
        closeIcon: ImageButton?,
        closeIconDisabled: Boolean,
        popup: Boolean,
        show: ShowInAppCallback?
    ){
        if(InAppValidations.isValidFormatRequest(context)){
            inAppWithFilters(context, inAppCode, view, closeIcon, closeIconDisabled, popup,
                object: GetInAppCallback(){
                    override fun didFound(inApp: InApp?) {
                        // A stored record that passed the filters is shown as it is, with no
                        // network call.
                        showInAppOrPopup(context, view, inApp!!, closeIcon, closeIconDisabled, popup, show)
                    }

                    override fun notFound() {
                        if(popup){
                            createPopUp(view, context, inAppCode, closeIcon, closeIconDisabled, show)
                        }else{
                            // On the non-popup path view must be a WebView; the hard cast throws
                            // otherwise, unlike the safe cast in showInAppOrPopup.
                            createInApp(context, view as WebView, inAppCode, show)
                        }
                    }

                    // The filter outcomes below go straight through to the caller's
                    // ShowInAppCallback without touching the database.
                    override fun didExpired(inApp: InApp?, errorModel: InAppErrorModel?) {
                        show?.didExpired(inApp, errorModel)
                    }

                    override fun didDismissForever(inApp: InApp?, errorModel: InAppErrorModel?) {
                        show?.didDismissForever(inApp, errorModel)
                    }

                    override fun didClickOut(inApp: InApp?, errorModel: InAppErrorModel?) {
                        show?.didClickOut(inApp, errorModel)
                    }

                    override fun didShowManyTimes(inApp: InApp?, errorModel: InAppErrorModel?) {
                        show?.didShowManyTimes(inApp, errorModel)
                    }
                },
                show
            )
        } else {
            // A failed format check ends the flow before any lookup, reporting the bad-request
            // message with a null view.
            show?.onFail(inAppCode, null, ErrorMessage.APPKEY_BAD_REQUEST.errorMessage)
        }
    }

    /**
     * Thin pass-through so that the filter lookup is reached from one place with the same argument
     * list.
     */
    fun inAppWithFilters(context: Context, inAppCode: String, view: View,
                           closeIcon: ImageButton?, closeIconDisabled: Boolean, popup: Boolean,
                           callback: GetInAppCallback?, show: ShowInAppCallback?){
        InAppFilterUtils.inAppWasGot(context, inAppCode, view, closeIcon, closeIconDisabled,
            popup, callback, show)
    }

    fun showInAppOrPopup(context: Context,view: View?, inApp: InApp, closeIcon: ImageButton?,
                                 closeIconDisabled: Boolean, popup: Boolean,show: ShowInAppCallback?){
        if(popup){
            InAppNotification.showPopUp(context, view, inApp, closeIcon, closeIconDisabled, show)
        } else{
            // The safe cast passes null to showInApp when view is not a WebView instead of
            // throwing.
            InAppNotification.showInApp(context, view as? WebView, inApp, show)
        }
    }

    /**
     * Appends a snapshot of the message to the shown-list kept in preferences; existing entries
     * are not checked, so repeated calls add duplicates. A missing creation date becomes now and a
     * missing expiry becomes now plus 600000 ms, ten minutes.
     */
    @Throws(JSONException::class)
    fun addNewInAppGet(context: Context, inApp: InApp){
        val sdf  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val inAppArray = InAppUtils.convertToJSONArray(InAppPreferenceUtils.getInAppWasShown(context))
        val creationDate = inApp.creationDate ?: sdf.format(System.currentTimeMillis())
        // default expiry of ten minutes
        val expiredDate = inApp.expiredDate ?: sdf.format(System.currentTimeMillis() + 600000)
        inApp.run {
            // The copy is built from InApp.toString() and reparsed, so JSONException is thrown if
            // that text is not a valid JSON object.
            inAppArray.put(JSONObject(InApp(inAppId, lastVersionId, isShowOnce, creationDate,
                expiredDate, properties, cacheTtl, schema, inAppShow, customData, version, name).toString()))
        }
        InAppPreferenceUtils.setInAppWasShown(context, inAppArray.toString())

    }

    /**
     * Merges a freshly fetched copy into the stored record and saves it; expiry is always
     * recomputed from now, so a refetch extends the record's life.
     */
    fun updateInAppDb(context: Context, inAppDb: InApp, inApp: InApp) : InApp{
        val sdf  = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        inApp.run {
            if (inApp.cacheTtl != null) {
                inAppDb.cacheTtl = inApp.cacheTtl
                inAppDb.expiredDate = sdf.format(System.currentTimeMillis() + inApp.cacheTtl.toLong() * 1000)
            } else {
                // default expiry of one hour
                inAppDb.expiredDate = sdf.format(System.currentTimeMillis() + 3600000)
            }
            // Inside this block the bare names showTime, numberOfShows, numberOfClicks and
            // dismissForever come from the fresh copy's properties; the whole block is skipped
            // when those properties are null.
            properties?.run {
                inAppDb.properties.showTime = showTime
                inAppDb.properties.numberOfShows = numberOfShows
                inAppDb.properties.numberOfClicks = numberOfClicks
                inAppDb.properties.dismissForever = dismissForever
                inAppDb.properties.layout = inApp.properties.layout
                inAppDb.properties.action = inApp.properties.action
            }
            inAppDb.schema.code = inApp.schema.code
            inAppDb.schema.width = inApp.schema.width
            inAppDb.schema.height = inApp.schema.height
            // contentUrl is copied outside the properties block, so it is updated whether or not
            // that block ran.
            inAppDb.properties.contentUrl = inApp.properties.contentUrl
            inAppDb.version = inApp.version
            inAppDb.customData = inApp.customData
            inAppDb.filters = inApp.filters
            inAppDb.name = inApp.name
            // Display counters are reset only when the stored record now maps to a different
            // inAppId; the same id keeps its show, click and dismissal history.
            if(inAppDb.inAppId != inApp.inAppId) {
                inAppDb.inAppId = inApp.inAppId
                inAppDb.inAppShow.timesShowed = -1
                inAppDb.inAppShow.timesClicked = 0
                inAppDb.inAppShow.wasDismissed = false
            }
        }
        val inAppDatabase = InAppDatabase(context).open()
        inAppDatabase.mInAppDao?.updateInAppField(inAppDb)
        inAppDatabase.close()
        return inAppDb
    }

    /**
     * Refetches using the stored record's schema code and lets the merged record, not the stored
     * one, decide whether anything is shown.
     */
    fun updateInAppGet(context: Context?, inAppDb: InApp, view: View?,
                       closeIcon: ImageButton?, closeIconDisabled: Boolean, popup: Boolean,
                       getInAppCallback: GetInAppCallback?, showInAppCallback: ShowInAppCallback?){
        InAppOblazo.inAppGet(context, inAppDb.schema.code, object: InAppCallback(context){

            override fun onFail(errorModel: ErrorModel) {
                super.onFail(errorModel)
                // The view is passed to onFail only when it is a WebView; any exception thrown
                // from the caller's callback is caught and printed so it does not escape the fetch
                // handler.
                try {
                    if (view is WebView) {
                        showInAppCallback?.onFail(
                            inAppDb.schema.code,
                            view,
                            errorModel.errorMessage.errorMessage
                        )
                    } else {
                        showInAppCallback?.onFail(
                            inAppDb.schema.code,
                            null,
                            errorModel.errorMessage.errorMessage
                        )
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onError(errorId: Int, errorMessage: String?, errorDescription: String?) {
                super.onError(errorId, errorMessage, errorDescription)
                try {
                    if (view is WebView) {
                        showInAppCallback?.onFail(
                            inAppDb.schema.code,
                            view,
                            errorMessage
                        )
                    } else {
                        showInAppCallback?.onFail(inAppDb.schema.code, null, errorMessage)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            override fun onSuccess(inApp: InApp) {
                context?.let {
                    // Filter checks run on the merged record after it is saved; only
                    // dismissed-forever, shown-too-often and clicked-too-often are reported, and
                    // any other error code ends the flow silently.
                    updateInAppDb(it, inAppDb, inApp).run {
                        val error = InAppFilterUtils.wasInAppPassedFilterProperties(it, this)
                        if (error != null) {
                            when(error.errorCode){
                                InAppErrorCode.POPUP_DISMISSED_FOREVER -> getInAppCallback?.didDismissForever(this, error)
                                InAppErrorCode.INAPP_WAS_SHOWN_MANY_TIMES -> getInAppCallback?.didShowManyTimes(this, error)
                                InAppErrorCode.INAPP_WAS_CLICKED_MANY_TIMES -> getInAppCallback?.didClickOut(this, error)
                                else -> {}
                            }
                        } else {
                            // The fresh inApp from the server, not the merged record, is what gets
                            // rendered.
                            showInAppOrPopup(it, view, inApp, closeIcon, closeIconDisabled,
                                popup, showInAppCallback)
                        }
                    }
                }
            }
        })
    }

    /**
     * Counts a click by adding one to timesClicked (for example 2 becomes 3) and writing the whole
     * record; nothing happens when inAppShow is null.
     */
    fun addNewInAppClick(context: Context, inApp: InApp){
        inApp.inAppShow?.run {
            val inAppDatabase = InAppDatabase(context).open()
            inApp.inAppShow.timesClicked = inApp.inAppShow.timesClicked + 1
            inAppDatabase.mInAppDao?.updateInAppField(inApp)
            inAppDatabase.close()
        }
    }

    /**
     * Removes the record through the DAO; a null DAO makes this a no-op apart from opening and
     * closing the database.
     */
    fun deleteInApp(context: Context, inApp: InApp){
        val inAppDatabase = InAppDatabase(context).open()
        inAppDatabase.mInAppDao?.deleteInApp(inApp)
        inAppDatabase.close()
    }

    /**
     * Sets the persisted dismissal flag and writes the whole record; like the click counter, it is
     * skipped when inAppShow is null.
     */
    fun addDismissForever(context: Context, inApp: InApp){
        inApp.inAppShow?.run{
            val inAppDatabase = InAppDatabase(context).open()
            inApp.inAppShow.wasDismissed = true
            inAppDatabase.mInAppDao?.updateInAppField(inApp)
            inAppDatabase.close()
        }
    }
}
