/*
 * Models a received push notification: the JSON constructors fill the inherited CorePush fields
 * plus an action and a list of buttons, and toString writes them back as JSON text. Every String
 * and JSONObject constructor funnels into the (Context?, JSONObject?) one, which does nothing
 * unless the object carries appKey. Values that may arrive either as native JSON types or as
 * strings (gif, buttons, silent, the ids) are normalised. Button entries are handed to PushButton
 * and the action to PushAction. securedData is read only when a Context is given, and it is
 * decrypted with the device private key when a securedKey comes with it.
 */
package com.oblazo.android.push.models

import android.content.Context
import com.oblazo.android.commons.models.CorePush
import com.oblazo.android.commons.models.Layout
import com.oblazo.android.commons.utils.SecretDataUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Push : CorePush{

    //Fields
    //special data
    var action: PushAction? = null
    /**
     * Stays null when the JSON has no buttons key or an empty array; otherwise it holds one
     * PushButton per entry, in order.
     */
    var buttons: ArrayList<PushButton>? = null

    /**
     * Builds a push
     */
    constructor(){ }

    /**
     * Builds a Push from a [String]
     * @param jsonString [String] with pushJson
     * @throws JSONException
     */
    @Throws(JSONException::class)
    constructor(jsonString: String?) : this(if (jsonString != null) JSONObject(jsonString) else null)

    /**
     * Same as the String constructor, but it keeps the Context, which is the only way securedData
     * gets read and decrypted.
     */
    @Throws(JSONException::class)
    constructor(context: Context, jsonString: String?) : this(context, if (jsonString != null) JSONObject(jsonString) else null)

    /**
     * Builds a Push from a [JSONObject]
     * @param json [JSONObject] with pushJson
     * @throws JSONException
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject?) : this(null, json)

    @Throws(JSONException::class)
    constructor(context: Context?, json: JSONObject?) : this(){
        // Without a JSON object or an appKey, every field keeps its default. A present key with an
        // unusable type makes the org.json getters throw JSONException out of the constructor.
        if(json!= null && json.has("appKey")) {
            appKey = json.getString("appKey")
            // id fills both id and pushId; a separate pushId key read later overrides the second.
            if (json.has("id")){
                id = json.getInt("id")
                pushId = json.getInt("id")
            }
            if (json.has("title")) {
                title = json.getString("title")
            }
            if (json.has("body")) {
                body = json.getString("body")
            }
            if (json.has("icon")) {
                icon = json.getString("icon")
            }
            if (json.has("image")) {
                image = json.getString("image")
            }
            if (json.has("isDisposable")) {
                isDisposable = json.getBoolean("isDisposable")
            }
            // gif may be a JSON array, a string holding array text, or a single plain string; for
            // example "a.gif" becomes ["a.gif"]. this.gif is created only when at least one entry
            // exists.
            if(json.has("gif")) {
                var gif: JSONArray
                if(json.get("gif") is String) {
                    val gifAux = json.get("gif") as String
                    if (gifAux.startsWith("[")) {
                        gif = JSONArray(gifAux)
                    } else {
                        gif = JSONArray("[\"" + gifAux + "\"]")
                    }
                }else{
                    gif = json.get("gif") as JSONArray
                }
                if(gif.length()>0) {
                    this.gif = arrayListOf()
                    for(i in 0 until gif.length()) {
                        this.gif?.add(gif.getString(i))
                    }
                }
            }
            // action is always assigned, with a null-input PushAction when the key is absent, so
            // toString always writes an action for a parsed push.
            this.action = if(json.has(ACTION)) PushAction(json[ACTION]) else PushAction(null)
            if(json.has(BUTTONS)){
                var buttons: JSONArray
                // Buttons arrive as an array or as array text. Each entry, object or string, is
                // passed to PushButton, which catches its own parse errors.
                if(json.get(BUTTONS) is String) {
                    buttons = JSONArray(json.get(BUTTONS) as String)
                }else{
                    buttons = json.get(BUTTONS) as JSONArray
                }
                if(buttons.length()>0) {
                    this.buttons = arrayListOf()
                    for(i in 0 until buttons.length()) {
                        this.buttons?.add(PushButton(buttons[i]))
                    }
                }
            }
            // Default that is kept when no layout key is present.
            this.layout = Layout.layout_native
            if (json.has("layout")) {
                val layout = json.getString("layout")
                this.layout = parseLayout(layout)
            }
            if (json.has("data")) {
                this.data = json.getString("data")
            }
            // Counts as silent for true, a string that toBoolean reads as true (case-insensitive
            // "true"), or a non-zero Int; for example 1 gives true but "1" gives false.
            this.silent = json.has("silent")
                && ((json.get("silent") is Boolean && json.getBoolean("silent"))
                    || json.get("silent") is String && json.getString("silent").toBoolean()
                    || json.get("silent") is Int && json.getInt("silent") != 0)
            // With a securedKey the payload is decrypted using the private key obtained through
            // the context; without one the string is stored unchanged.
            if(json.has("securedData") && context !=null){
                this.securedData = if(json.has("securedKey")){
                    SecretDataUtils().decryptPush(SecretDataUtils().getPrivateKey(context), json.getString("securedKey"), json.getString("securedData"))
                }else {
                    json.getString("securedData")
                }
            }
            if (json.has("sendingId")) {
                this.sendingId = json.getString("sendingId")
            }
            if (json.has("campaignId")) {
                this.campaignId = json.getString("campaignId")
            }
            // Read after id, so an explicit pushId wins over the copy taken from id.
            if (json.has("pushId")) {
                this.pushId = json.getInt("pushId")
            }
            if(json.has("journeyStateId")) {
                // Ints are taken as they are and strings are converted, so "42" becomes 42. A
                // non-numeric string throws NumberFormatException, and any other type leaves the
                // field unchanged.
                if(json.get("journeyStateId") is Int){
                    this.journeyStateId = json.getInt("journeyStateId")
                }else {
                    if(json.get("journeyStateId") is String)
                        this.journeyStateId = (json.getString("journeyStateId").toInt())
                }
            }
            if(json.has("cjCurrentStateId")) {
                if(json.get("cjCurrentStateId") is Int){
                    this.cjCurrentStateId = json.getInt("cjCurrentStateId")
                }else {
                    if(json.get("cjCurrentStateId") is String)
                        this.cjCurrentStateId = (json.getString("cjCurrentStateId").toInt())
                }
            }
            if(json.has("journeyExecution")) {
                if(json.get("journeyExecution") is Int){
                    this.journeyExecution = json.getInt("journeyExecution")
                }else {
                    if(json.get("journeyExecution") is String)
                        this.journeyExecution = (json.getString("journeyExecution").toInt())
                }
            }
            // getBoolean accepts a boolean or the strings "true"/"false" and throws JSONException
            // otherwise.
            if (json.has("sendEventAck")) {
                this.sendEventAck = json.getBoolean("sendEventAck")
            }
            if (json.has("applicationId")) {
                // Same Int-or-string rule; the early return for other types leaves applicationId
                // unset and, as this is the last step, skips nothing else.
                this.applicationId = when {
                    json["applicationId"] is Int -> json.getInt("applicationId")
                    json["applicationId"] is String -> json.getString("applicationId").toInt()
                    else -> return
                }
            }
        }
    }

    /**
     * Parse string layout and get the correct [Layout]
     * @param str [String] layout type
     */
    fun parseLayout(str: String): Layout {
        // Checks the enum names in turn; for example "full_width" gives full_width, while an
        // unknown or differently cased name such as "grid" falls through to layout_native.
        var result = Layout.half_width
        if (Layout.half_width.name != str) {
            result = Layout.full_width
            if (Layout.full_width.name != str) {
                result = Layout.custom
                if (Layout.custom.name != str) {
                    result = Layout.layout_native
                }
            }
        }
        return result
    }

    /**
     * Retrieve push as [String]
     * @return String push as string
     */
    override fun toString(): String {
        // Writes the keys the constructor reads, so the text can be parsed back; a put with a null
        // value leaves that key out.
        val json = JSONObject()
        try {
            json.put("appKey", appKey)
            json.put("id", id)
            json.put("title", title)
            json.put("body", body)
            json.put("isDisposable", isDisposable)
            if(icon != null) {
                json.put("icon", icon)
            }
            if(image != null) {
                json.put("image", image)
            }
            if(gif != null) {
                var gifAux = JSONArray()
                for (gifElem in gif!!){
                    gifAux = gifAux.put(gifElem)
                }
                json.put("gif", gifAux)
            }
            if(action != null){
                // action and each button are stored as their own string forms, and PushButton
                // parses such button strings back.
                json.put(ACTION, action.toString())
            }
            if(buttons != null){
                val buttonsAux = JSONArray()
                for (b in buttons!!){
                    buttonsAux.put(b.toString())
                }
                json.put(BUTTONS, buttonsAux)
            }
            // Stores the enum value, which the constructor maps back through parseLayout.
            json.put("layout", layout)
            if(data != null) {
                json.put("data", data)
            }
            json.put("silent", silent)
            // securedData is written as it is held, already decrypted if a key was used, and no
            // securedKey is written, so re-parsing with a Context keeps it unchanged.
            json.put("securedData", securedData)
            json.put("sendingId", sendingId)
            json.put("campaignId", campaignId)
            json.put("pushId", pushId)
            json.put("journeyStateId", journeyStateId)
            json.put("journeyExecution", journeyExecution)
            json.put("cjCurrentStateId", cjCurrentStateId)
            json.put("sendEventAck", sendEventAck)
            json.put("applicationId", applicationId)
        } catch (e: JSONException) {
            // On a JSONException, the keys put so far are still returned.
            e.printStackTrace()
        }
        return json.toString()
    }

    /**
     * ACTION and BUTTONS are the JSON keys shared by the constructor and toString.
     */
    companion object{
        const val EXTRA_PUSH = "com.oblazo.android.EXTRA_PUSH"
        const val PUSH_RECEIVED = ".action.PUSH_RECEIVED"
        const val PUSH_ACK_RECEIVED = ".PUSH_ACK_RECEIVED"
        private const val ACTION = "action"
        private const val BUTTONS = "buttons"
    }
}
