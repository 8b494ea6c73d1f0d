/*
 * Parses one push button from a JSONObject or its JSON text, filling label, topics and an optional
 * PushAction, and toString writes those back. Any parse failure, including an argument of another
 * type, is printed and leaves the button partly filled instead of throwing, so one bad entry never
 * stops a Push from being built.
 */
package com.oblazo.android.push.models

import com.oblazo.android.commons.models.CorePushButton
import org.json.JSONArray
import org.json.JSONObject

class PushButton constructor(obj: Any?) : CorePushButton(){
    //Specific Fields
    var action: PushAction? = null
    init {
        if (obj != null) {
            try {
                val json = if(obj is String) {JSONObject(obj)} else {obj as JSONObject}
                if (json.has("label")) {
                    label = json.getString("label")
                }
                if (json.has(PushAction.ACTION)) {
                    action = PushAction(json[PushAction.ACTION])
                }
                if (json.has("topics")) {
                    var jTopics: JSONArray
                    if(json.get("topics") is String) {
                        val topicAux = json.get("topics") as String
                        if(topicAux.startsWith("[")) {
                            jTopics = JSONArray(topicAux)
                        }else{
                            // A single topic string is wrapped into a one-element array, e.g.
                            // "news" becomes ["news"].
                            jTopics = JSONArray().put(topicAux)
                        }
                    }else{
                        jTopics = json.get("topics") as JSONArray
                    }
                    // An empty array leaves topics unset; otherwise the entries are copied in
                    // order into a new array.
                    if (jTopics.length()>0) {
                        topics = Array(jTopics.length()) { "" }
                        for(i in 0 until jTopics.length()) {
                            topics?.set(i, jTopics.getString(i))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun toString(): String {
        val json = JSONObject()
        json.put("label", label)
        // A missing action is written as the text "null", because toString on a null reference
        // returns that.
        json.put(PushAction.ACTION, action.toString())
        // Null topics drops the key from the output.
        json.put("topics", topics?.let { JSONArray(it.toList()) })
        return json.toString()
    }

    companion object{
        const val BUTTONS = "buttons"
    }

}
