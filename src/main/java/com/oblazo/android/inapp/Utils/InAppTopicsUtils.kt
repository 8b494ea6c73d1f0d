/*
 * Keeps the in-app topic subscriptions as JSON array text in InAppPreferenceUtils and edits them
 * with a read-modify-write step on each call. saveTopics merges new codes into the stored array
 * without duplicating them, and deleteTopics rewrites the array minus the given codes. Both report
 * the saved text, or an INAPP_ERROR, through the optional InAppTopicCallback. isSubscribeToTopics
 * reads the same text and reports whether any stored entry matches one of the given integer codes.
 */
package com.oblazo.android.inapp.Utils

import android.content.Context

import com.oblazo.android.inapp.callbacks.InAppTopicCallback
import com.oblazo.android.inapp.models.InAppErrorCode

import org.json.JSONArray

object InAppTopicsUtils {


    /**
     * Delete topic from sharedPreferences
     * @param context
     * @param topicCodes to delete
     */
    fun deleteTopics(context: Context, topicCodes: Array<String>, callback: InAppTopicCallback?) {
        // Parsing and saving share one try block, so stored text that is not a valid JSON array
        // goes to onError and nothing is written.
        try {
            // The result starts empty, so a missing or empty stored list is saved as "[]"
            // regardless of topicCodes.
            val topicList = JSONArray()
            if(InAppPreferenceUtils.getInAppTopicList(context) != null) {
                val topicSP = JSONArray(InAppPreferenceUtils.getInAppTopicList(context))

                if (topicSP.length() > 0) {
                    // Entries are read with getString, so the difference below compares their text
                    // form against topicCodes.
                    val topicsArray = Array(topicSP.length()) {
                        topicSP.getString(it)
                    }
                    // This takes a set difference, which also removes repeated entries; for
                    // example, stored ["1","2","2","3"] minus ["2","9"] saves ["1","3"].
                    topicsArray.toSet().let { a ->
                        topicCodes.toSet().let { b ->
                            (a - b).toTypedArray()
                        }
                    }.forEach { topicList.put(it) }
                }
            }
            InAppPreferenceUtils.setInAppTopicList(context, topicList.toString())
            // The callback receives exactly the text that was just saved.
            callback?.onSuccess(topicList.toString())
        } catch (exception: Exception) {
            callback?.onError(InAppErrorUtils.showError(InAppErrorCode.INAPP_ERROR, exception.localizedMessage))
        }
    }

    /**
     * Check if topics exist in sharedPreferences
     * @param context
     * @param topicCodes
     * @return true/false
     */
    fun isSubscribeToTopics(context: Context, topicCodes: ArrayList<Int>): Boolean {
        // If no list is stored, the method skips to the final return and gives false.
        InAppPreferenceUtils.getInAppTopicList(context)?.let {
            val topicSP = JSONArray(it)
            if (topicSP.length() > 0) {
                if(topicCodes.isNotEmpty()){
                    for(i in 0 until topicSP.length()) {
                        // Entries may be stored as text or as numbers; a text entry must hold an
                        // integer because toInt is applied to it.
                        if(topicSP.get(i) is String) {
                            val code = topicSP.getString(i).toInt()
                            if(topicCodes.contains(code)) {
                                // A single shared code is enough; for example, stored ["3","7"]
                                // with codes [7] returns true on the second entry.
                                return true
                            }
                        } else {
                            if(topicCodes.contains(topicSP.getInt(i))) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }


    /**
     * Save topic on sharedPreferences
     * @param context
     * @param topicCodes to save
     */
    fun saveTopics(context: Context, topicCodes: Array<String>, callback: InAppTopicCallback?) {
        try {
            // This is a var because it is replaced by the parsed stored array, and new codes are
            // appended to that array in place.
            var topicSave = JSONArray()
            InAppPreferenceUtils.getInAppTopicList(context)?.let {
                topicSave = JSONArray(it)
                if (topicSave.length() > 0) {
                    for(topic in topicCodes) {
                        var alreadySaved = false
                        for (elem in 0 until topicSave.length()) {
                            // A match needs an equal String entry, so a stored numeric entry with
                            // the same digits is not treated as already saved.
                            if (topic == topicSave.get(elem)) {
                                alreadySaved = true
                            }
                        }
                        // Codes are appended during the loop, so a code repeated in topicCodes
                        // matches its own earlier copy and is added only once.
                        if(!alreadySaved) {
                            topicSave.put(topic)
                        }
                    }
                }
            }
            // This runs when nothing was stored or the stored array was empty; for example,
            // ["a","b","a"] is saved as ["a","b"].
            if(topicSave.length() == 0) {
                topicCodes.distinct().forEach { topicSave.put(it) }
            }

            InAppPreferenceUtils.setInAppTopicList(context, topicSave.toString())
            callback?.onSuccess(topicSave.toString())
        } catch (exception: Exception) {
            callback?.onError(InAppErrorUtils.showError(InAppErrorCode.INAPP_ERROR, exception.localizedMessage))
        }
    }

    /**
     * join quotes string entries, and replace then strips the quotes, so ["1","2"] becomes 1,2; a
     * null array gives null.
     */
    fun topicsToString(topics : JSONArray?): String? {
        return topics?.join(",")?.replace("\"","")
    }

}
