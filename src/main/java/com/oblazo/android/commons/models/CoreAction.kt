/*
 * Parses a notification action from a JSONObject or from JSON text into typed fields, then turns
 * it into an Android Intent or back into JSON. The constructor reads the destroy flag, the clicked
 * button, the topics, the type and one target string per type key. getIntent picks the target that
 * matches type and asks IntentUtils for an intent. toJson writes only that target. Type's toString
 * yields the same strings the constructor reads, so toJson output can be passed back into the
 * constructor.
 */
package com.oblazo.android.commons.models

import android.content.Context
import android.content.Intent
import com.oblazo.android.commons.utils.AppUtils
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.IntentUtils
import com.oblazo.android.commons.utils.URLUtils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A null obj gives type APP with all other defaults. A non-null obj without a type key leaves type
 * null, so getIntent returns null. An obj that is neither a String nor a JSONObject fails the cast
 * with ClassCastException.
 */
open class CoreAction(obj: Any?) : Serializable {

    companion object {
        const val CLICKED_BUTTON = "clickedButton"
        val DESTROY = "destroy"
        val TOPICS = "topics"

        val TYPE = "type"
        val TYPE_APP = "app"
        val TYPE_URL = "url"
        val TYPE_WEBVIEW = "webview"
        val TYPE_CALL = "call"
        val TYPE_MARKET = "market"
        val TYPE_SHARE = "share"
        val TYPE_NO_ACTION = "no_action"
        val TYPE_WALLET = "wallet"
    }

    /**
     * Defaults to true, and the constructor is the only code that clears it.
     */
    @get:JvmName("isDestroy")
    var destroy = true
        private set
    /**
     * -1 means no button was clicked, and toJson omits any negative value.
     */
    var clickedButton: Int = -1
    var topics: Array<String>? = null
    var type: Type? = null
    var app: String? = null
    var url: String? = null
    var webview: String? = null
    var call: String? = null
    var market: String? = null
    var share: String? = null
    var no_action: String? = null
    var wallet: String? = null

    init {
        obj?.let {
            val object_action: JSONObject = if (obj is String) {
                JSONObject(obj)
            } else {
                obj as JSONObject
            }
            // Destroy is cleared only by an explicit false value. That is Boolean false, a String
            // other than a case-insensitive "true" (so "no" or "0" clears it), or the Int 0. Int 2
            // or "TRUE" keeps it true.
            if (
                object_action.has(DESTROY) && (
                        (object_action.get(DESTROY) is Boolean && !object_action.getBoolean(
                            DESTROY
                        ))
                                ||
                                (object_action.get(DESTROY) is String && !object_action.getString(
                                    DESTROY
                                ).toBoolean())
                                ||
                                (object_action.get(DESTROY) is Int && object_action.getInt(DESTROY) == 0)
                        )
            ) {
                this.destroy = false
            }

            if (object_action.has(CLICKED_BUTTON)) {
                this.clickedButton = object_action.getInt(CLICKED_BUTTON)
            }

            if (object_action.has(TOPICS)) {
                val action = object_action.get(TOPICS)
                // A string starting with [ is parsed as a JSON array. Any other string becomes a
                // one-element array, so "news" becomes ["news"]. A value that is neither a string
                // nor an array throws ClassCastException.
                val list = if (action is String) {
                    if (action.startsWith("["))
                        JSONArray(action)
                    else
                        JSONArray("[\"${action}\"]")
                } else {
                    action as JSONArray
                }

                // An empty array leaves topics null, so toJson then writes no topics key.
                if (list.length() > 0) {
                    this.topics = Array(list.length()) { list.getString(it) }
                }
            }

            if (object_action.has(TYPE)) {
                val typeString = object_action.getString(TYPE)
                // Any unrecognized string, including "app" itself, maps to APP.
                this.type = when (typeString) {
                    TYPE_URL -> Type.URL
                    TYPE_WEBVIEW -> Type.WEBVIEW
                    TYPE_CALL -> Type.CALL
                    TYPE_MARKET -> Type.MARKET
                    TYPE_SHARE -> Type.SHARE
                    TYPE_NO_ACTION -> Type.NOACTION
                    TYPE_WALLET -> Type.WALLET
                    else -> Type.APP
                }
            }
            // Every target key that is present gets stored, whatever the type. toJson writes back
            // only the one matching type.
            if (object_action.has(TYPE_APP)) {
                this.app = object_action.getString(TYPE_APP)
            }
            if (object_action.has(TYPE_URL)) {
                this.url = object_action.getString(TYPE_URL)
            }
            if (object_action.has(TYPE_WEBVIEW)) {
                this.webview = object_action.getString(TYPE_WEBVIEW)
            }
            if (object_action.has(TYPE_CALL)) {
                this.call = object_action.getString(TYPE_CALL)
            }
            if (object_action.has(TYPE_MARKET)) {
                this.market = object_action.getString(TYPE_MARKET)
            }
            if (object_action.has(TYPE_SHARE)) {
                this.share = object_action.getString(TYPE_SHARE)
            }
            if (object_action.has(TYPE_NO_ACTION)) {
                this.no_action = object_action.getString(TYPE_NO_ACTION)
            }
            if (object_action.has(TYPE_WALLET)) {
                this.wallet = object_action.getString(TYPE_WALLET)
            }
        } ?: run {
            type = Type.APP
        }
    }

    /**
     * Returns null when neither source gives a name. A NullPointerException while reading the
     * metadata is printed and treated as no name.
     */
    private fun createActivityName(context: Context): String? {
        // A stored default activity takes priority over the "oblazo.activity" manifest
        // metadata entry.
        val activityName: String? = if (CorePreferenceUtils.getDefaultActivity(context) != null) {
            CorePreferenceUtils.getDefaultActivity(context)
        } else {
            try {
                val metadata = AppUtils.getAppMetada(context)
                metadata?.getString("oblazo.activity")
            } catch (err: NullPointerException) {
                err.printStackTrace()
                null
            }
        }
        return activityName
    }

    /**
     * The activity name is resolved up front, though only the WEBVIEW and APP branches use it.
     * NOACTION and a null type reach the else branch and give null.
     */
    fun getIntent(context: Context): Intent? {
        val activityName = createActivityName(context)
        return when (type) {
            Type.WEBVIEW -> {
                // A non-null webview value opens the app's own activity instead of the URL. A null
                // value gives null.
                webview?.let { url: String ->
                    Regex("^[A-Za-z0-9\\-\\_]*+\\:\\/\\/.*").matches(url)
                    IntentUtils.getAppIntent(context, activityName)
                } ?: run {
                    null
                }
            }
            Type.CALL -> {
                IntentUtils.getCallIntent(call)
            }
            Type.WALLET -> {
                IntentUtils.getWalletIntent(context, wallet)
            }
            Type.SHARE -> {
                IntentUtils.getShareIntent(context, share)
            }
            Type.MARKET -> {
                // The market intent is built first, but it is replaced by an open-URL intent when
                // market is a valid URL.
                val intent = IntentUtils.getMarketIntent(context, market)
                if (URLUtils.isValidURL(market)) IntentUtils.getOpenURLIntent(market) else intent
            }
            Type.URL -> {
                // A url that fails the validity check gives null instead of an intent.
                if (URLUtils.isValidURL(url)) {
                    IntentUtils.getOpenURLIntent(url)
                } else {
                    null
                }
            }
            Type.APP -> {
                val application = app
                if (application != null && Regex("^[A-Za-z0-9\\-\\_]*+\\:\\/\\/.*").matches(application))
                    IntentUtils.getOpenURLIntent(application)
                else
                    IntentUtils.getAppIntent(context, activityName)
            }
            else -> {
                null
            }
        }
    }

    /**
     * A JSONException from put is caught and printed, so a partly filled object can be returned. A
     * null type matches no branch and writes no target key.
     */
    open fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put(DESTROY, destroy)
            if (this.topics != null) {
                // Topics are written as JSON array text. The constructor accepts that text back
                // because it starts with [.
                json.put(TOPICS, this.topicsToString())
            }
            if (this.clickedButton >= 0) {
                json.put(CLICKED_BUTTON, this.clickedButton)
            }
            json.put(TYPE, this.type.toString())
            when (this.type) {
                Type.APP -> {
                    json.put(TYPE_APP, app)
                }
                Type.CALL -> {
                    json.put(TYPE_CALL, call)
                }
                Type.MARKET -> {
                    json.put(TYPE_MARKET, market)
                }
                Type.WEBVIEW -> {
                    json.put(TYPE_WEBVIEW, webview)
                }
                Type.URL -> {
                    json.put(TYPE_URL, url)
                }
                Type.NOACTION -> {
                    json.put(TYPE_NO_ACTION, no_action)
                }
                Type.WALLET -> {
                    json.put(TYPE_WALLET, wallet)
                }
                Type.SHARE -> {
                    json.put(TYPE_SHARE, share)
                }
                else -> {
                }
            }
        } catch (err: JSONException) {
            err.printStackTrace()
        }
        return json
    }

    override fun toString(): String {
        return this.toJson().toString()
    }

    /**
     * toString returns the wire string, so NOACTION gives no_action. toJson uses that as the type
     * value.
     */
    enum class Type(private val type: String) {
        APP(TYPE_APP),
        URL(TYPE_URL),
        WEBVIEW(TYPE_WEBVIEW),
        CALL(TYPE_CALL),
        MARKET(TYPE_MARKET),
        SHARE(TYPE_SHARE),
        NOACTION(TYPE_NO_ACTION),
        WALLET(TYPE_WALLET);

        override fun toString(): String {
            return type
        }
    }

    /**
     * Requires topics to be non-null, since the !! throws NullPointerException otherwise. toJson
     * checks for null before calling it.
     */
    fun topicsToString(): String {
        return JSONArray().apply {
            topics!!.forEach { topic ->
                put(topic)
            }
        }.toString()
    }
}
