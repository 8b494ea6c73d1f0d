/*
 * Carries the fields of one push message as mutable properties: server-supplied identifiers and
 * content, a layout choice with GIF frames, journey parameters and several flags. The companion
 * holds the string key for each field. It also holds keys for buttons, action and securedKey,
 * which have no property here, and a package-prefixed extra name.
 */
package com.oblazo.android.commons.models

import java.util.ArrayList

open class CorePush {
    //ServerData
    var id: Int = 0
    var pushId: Int = 0
    var campaignId: String? = null
    var icon: String? = null
    var image: String? = null
    var title: String? = null
    var body: String? = null
    var data: String? = null
    var securedData: String? = null
    var sendingId: String? = null
    var appKey: String? = null

    //Layout
    var layout: Layout? = null
    var gif: ArrayList<String>? = null

    //Object data
    var sendEventAck: Boolean = false

    //JourneyParams
    var journeyExecution: Int = 0
    var journeyStateId: Int = 0

    /**
     * Starts as true, unlike the other flags here, which start as false.
     */
    var isDisposable: Boolean = true

    //Multi Application
    var applicationId: Int? = null

    //Journey post message params
    var cjCurrentStateId: Int = 0

    var silent: Boolean = false

    companion object {
        const val ID = "id"
        const val PUSH_ID = "pushId"
        const val CAMPAIGN_ID = "campaignId"
        const val ICON = "icon"
        const val IMAGE = "image"
        const val TITLE = "title"
        const val BODY = "body"
        const val SILENT = "silent"
        const val BUTTONS = "buttons"
        const val DATA = "data"
        const val GIF = "gif"
        const val LAYOUT = "layout"
        const val SENDING_ID = "sendingId"
        const val APP_KEY = "appKey"
        /**
         * Package-prefixed, unlike the plain field keys around it.
         */
        const val EXTRA_PUSH = "com.oblazo.android.EXTRA_PUSH"
        const val JOURNEY_EXECUTION = "journeyExecution"
        const val JOURNEY_STATE_ID = "journeyStateId"
        const val ISDISPOSABLE = "isDisposable"
        const val APPLICATION_ID = "applicationId"
        const val ACTION = "action"
        const val CJ_CURRENT_STATE_ID = "cjCurrentStateId"
        const val SECUREDDATA = "securedData"
        /**
         * Has no property here, and with SECUREDDATA it matches the two fields of KeyExchange.
         */
        const val SECUREDKEY = "securedKey"
        const val SEND_EVENT_ACK = "sendEventAck"
    }
}
