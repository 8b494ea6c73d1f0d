/*
 * Describes a subscribable topic that can move between Android components as a Parcelable or
 * through Java serialization. The Parcel constructor and writeToParcel must handle the fields in
 * the same order. The companion object is the Parcelable CREATOR and also holds the JSON key
 * names.
 */
package com.oblazo.android.commons.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

open class CoreTopic() : Parcelable, Serializable {
    var code: String? = null
    var name: String? = null
    /**
     * Not written to the parcel, so a topic rebuilt from a Parcel always has Channel.PUSH.
     */
    var channel: Channel = Channel.PUSH //default
    var visible: Boolean = false
    var subscribed: Boolean = false
    var parentCode: String? = null


    /**
     * Reads code, name, visible, subscribed and parentCode in the exact order that writeToParcel
     * writes them, so reordering either side misaligns every later field.
     */
    constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        name = parcel.readString()
        // A byte of 1 reads as true and any other value reads as false; writeToParcel writes only
        // 1 or 0.
        visible = parcel.readByte() == 1.toByte()
        subscribed = parcel.readByte() == 1.toByte()
        parentCode = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    open fun isSubscribed(): Boolean{
        return this.subscribed
    }

    open fun isVisible(): Boolean {
        return this.visible
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeByte(if (visible) 1 else 0)
        parcel.writeByte(if (subscribed) 1 else 0)
        parcel.writeString(parentCode)
    }

    /**
     * Named CREATOR so that it compiles to the static CREATOR field that Android needs to rebuild
     * Parcelables.
     */
    companion object CREATOR : Parcelable.Creator<CoreTopic> {
        const val JSON_TOPICS = "topics"
        const val JSON_DATA = "data"
        const val JSON_CODE = "code"
        const val JSON_NAME = "name"
        const val JSON_CHANNEL = "channel"
        const val JSON_VISIBLE = "visible"
        const val JSON_SUBSCRIBED = "subscribed"
        const val JSON_PARENT_CODE = "parentCode"

        override fun createFromParcel(parcel: Parcel): CoreTopic {
            return CoreTopic(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls.
         */
        override fun newArray(size: Int): Array<CoreTopic?> {
            return arrayOfNulls(size)
        }
    }
}
