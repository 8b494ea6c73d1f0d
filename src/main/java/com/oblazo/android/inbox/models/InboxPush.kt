/*
 * Builds an inbox push from its JSON payload, reading each known key only when it is present and
 * storing it into fields inherited from CorePush. All parsing runs in the init block. It is
 * skipped when the JSON is null or has no appKey, which leaves every field at its default,
 * including action and buttons. Nested action and button values are handed to InboxPushAction and
 * InboxPushButton, and the layout string is mapped through parseLayout. The Context is used only
 * to fetch the private key for secured data.
 */
package com.oblazo.android.inbox.models

import android.content.Context
import com.oblazo.android.commons.models.CorePush
import com.oblazo.android.commons.models.Layout
import com.oblazo.android.commons.utils.SecretDataUtils
import org.json.JSONArray
import org.json.JSONObject

class InboxPush(context: Context?, val json: JSONObject?) : CorePush() {
    /**
     * Always assigned once parsing runs; it becomes InboxPushAction(null) when the payload has no
     * action key.
     */
    var action: InboxPushAction? = null
    /**
     * Stays null unless the buttons value holds at least one entry.
     */
    var buttons: ArrayList<InboxPushButton>? = null

    init {
        if (json != null && json.has("appKey")) {
            appKey = json.getString("appKey")
            if (json.has("id")) {
                // Both id and pushId take this value; a separate pushId key read later replaces
                // pushId only.
                id = json.getInt("id")
                pushId = json.getInt("id")
            }
            if (json.has("title")) title = json.getString("title")
            if (json.has("body")) body = json.getString("body")
            if (json.has("icon")) icon = json.getString("icon")
            if (json.has("image")) image = json.getString("image")
            if (json.has("isDisposable")) isDisposable = json.getBoolean("isDisposable")
            if (json.has("gif")) {
                // The gif value may be a JSON array, a string holding array text, or a single URL
                // string; any other type fails the cast below with ClassCastException.
                val gifArray = json.get("gif")
                var listGif: JSONArray = JSONArray()
                when (gifArray) {
                    is String -> {
                        listGif = if (gifArray.startsWith("[")) {
                            JSONArray(gifArray)
                        } else {
                            // A plain string becomes a single element, e.g. "a.gif" gives
                            // ["a.gif"].
                            JSONArray("[\"${gifArray}\"]")
                        }
                    }
                    else -> {
                        listGif = gifArray as JSONArray
                    }
                }
                // An empty array leaves gif untouched rather than setting an empty list.
                if (listGif.length() > 0) {
                    gif = arrayListOf()
                    for (i in 0 until listGif.length()) {
                        gif?.add(listGif.getString(i))
                    }
                }
            }
            action = if (json.has(InboxPushAction.ACTION)) {
                InboxPushAction(json.get(InboxPushAction.ACTION))
            } else {
                InboxPushAction(null)
            }
            if (json.has(InboxPushButton.BUTTONS)) {
                var buttons: JSONArray = JSONArray()
                // Unlike gif, a string here is always parsed as array text, so a non-array string
                // throws JSONException.
                val jsonButtons = json.get(InboxPushButton.BUTTONS)

                when (jsonButtons) {
                    is String -> buttons = JSONArray(jsonButtons)
                    else -> buttons = jsonButtons as JSONArray
                }

                if (buttons != null && buttons.length() > 0) {
                    this.buttons = arrayListOf()
                    for (i in 0 until buttons.length()) {
                        this.buttons?.add(InboxPushButton(buttons.get(i)))
                    }
                }
            }
            // Default when the key is missing; parseLayout also falls back to it.
            layout = Layout.layout_native
            if (json.has("layout")) {
                val layoutValue = json.getString("layout")
                layout = parseLayout(layoutValue)
            }
            if (json.has("data")) {
                data = json.getString("data")
            }
            // True only for a Boolean true, a string that toBoolean reads as "true" ignoring case,
            // or a nonzero Int; e.g. "yes" or 0 give false, and a missing key gives false.
            silent =
                json.has("silent") && (json.get("silent") is Boolean &&
                        json.getBoolean(
                            "silent"
                        ) ||
                        json.get("silent") is String && json.getString(
                    "silent"
                ).toBoolean() ||
                        json.get("silent") is Int && json.getInt(
                    "silent"
                ) != 0)

            // Without a Context no private key can be read, so securedData stays unset even when
            // the payload carries it.
            if (json.has("securedData") && context != null) {
                // The data is only encrypted when a securedKey comes with it
                if (json.has("securedKey")) {
                    // Decryption takes the private key read from the Context, the payload's
                    // securedKey and the encrypted text.
                    val secretDataUtils = SecretDataUtils()
                    val secretKey = secretDataUtils.getPrivateKey(context)
                    val securedKey = json.getString("securedKey")
                    this.securedData = secretDataUtils.decryptPush(
                        secretKey,
                        securedKey,
                        json.getString("securedData")
                    )
                } else {
                    this.securedData = json.getString("securedData")
                }
            }
            if (json.has("sendingId")) {
                sendingId = json.getString("sendingId")
            }
            if (json.has("campaignId")) {
                campaignId = json.getString("campaignId")
            }
            if (json.has("pushId")) {
                pushId = json.getInt("pushId")
            }
            if (json.has("journeyStateId")) {
                // Accepts an Int or a numeric string, e.g. "42" gives 42; a non-numeric string
                // throws NumberFormatException and any other type leaves the field unchanged. The
                // two blocks below follow the same rule.
                when(json.get("journeyStateId")) {
                    is Int -> journeyStateId = json.getInt("journeyStateId")
                    is String -> journeyStateId = json.getString("journeyStateId").toInt()
                }
            }
            if (json.has("cjCurrentStateId")) {
                when(json.get("cjCurrentStateId")) {
                    is Int -> cjCurrentStateId = json.getInt("cjCurrentStateId")
                    is String -> cjCurrentStateId = json.getString("cjCurrentStateId").toInt()
                }
            }
            if (json.has("journeyExecution")) {
                when(json.get("journeyExecution")) {
                    is Int -> journeyExecution = json.getInt("journeyExecution")
                    is String -> journeyExecution = json.getString("journeyExecution").toInt()
                }
            }
            if (json.has("sendEventAck")) {
                sendEventAck = json.getBoolean("sendEventAck")
            }
        }

    }

    /**
     * Compares against the exact, case-sensitive enum name, so "half_width" gives half_width,
     * while "HALF_WIDTH" or an unknown value returns layout_native.
     */
    fun parseLayout(str: String): Layout {
        if (Layout.half_width.name == str) {
            return Layout.half_width
        } else if (Layout.full_width.name == str) {
            return Layout.full_width
        } else if (Layout.custom.name == str) {
            return Layout.custom
        }
        return Layout.layout_native
    }
}
