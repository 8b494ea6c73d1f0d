package com.oblazo.android.inapp.models

import java.io.Serializable
import org.json.JSONObject

/**
 * Model that defines the specific features for an element an InApp
 *
 * @property text <String> Text by view.
 * @property a <String> Alpha over the color.
 * @property b <String> Blue over the color.
 * @property g <String> Green over the color.
 * @property r <String> Red over the color.
 *
 * @constructor Create the features with optional values, all of them null by default.
 */
class InAppLayoutFeatures(
    size: String? = null,
    text: String? = null,
    a: String? = null,
    b: String? = null,
    g: String? = null,
    r: String? = null
) : Serializable {

    /**
     * JSON keys. The four channel keys are read from inside the nested "color" object.
     */
    companion object {
        private const val SIZE = "size"
        private const val TEXT = "text"
        private const val COLOR = "color"
        private const val A = "a"
        private const val B = "b"
        private const val G = "g"
        private const val R = "r"
    }

    /**
     * Attribute with the size of the element to the InApp
     */
    var size: String? = size

    /**
     * Attribute with the text by view.
     */
    var text: String? = text

    /**
     * Attribute with the alpha over the color.
     */
    var a: String? = a

    /**
     * Attribute with the blue over the color.
     */
    var b: String? = b

    /**
     * Attribute with the green over the color.
     */
    var g: String? = g

    /**
     * Attribute with the red over the color.
     */
    var r: String? = r

    /** * Constructor of the features with specific values and format.
     *
     * @param jsonObject <JSONObject> JSON with the specific values to feature.
     */
    constructor(jsonObject: JSONObject?) : this() {
        // With a null object, every property stays null.
        if (jsonObject != null) {
            if (jsonObject.has(SIZE)) {
                this.size = jsonObject.getString(SIZE)
            }
            if (jsonObject.has(TEXT)) {
                this.text = jsonObject.getString(TEXT)
            }
            // Channel values are taken only when "color" is a JSON object. Any other form, such as
            // a plain string, is ignored and leaves a, b, g and r null.
            if (jsonObject.has(COLOR)) {
                val jsonColor = jsonObject.get(COLOR)
                if (jsonColor is JSONObject) {
                    // Each channel is optional and is read as a string even when the JSON holds a
                    // number. For example, 255 becomes "255".
                    if (jsonColor.has(A)) {
                        a = jsonColor.getString(A)
                    }
                    if (jsonColor.has(B)) {
                        b = jsonColor.getString(B)
                    }
                    if (jsonColor.has(G)) {
                        g = jsonColor.getString(G)
                    }
                    if (jsonColor.has(R)) {
                        r = jsonColor.getString(R)
                    }
                }
            }
        }
    }

    /**
     * Only non-null properties are written; the channels go under "color", as the constructor
     * reads them.
     */
    override fun toString(): String {
        val json = JSONObject()
        val color = JSONObject()
        this.size?.let {
            json.put(SIZE, it)
        }
        this.text?.let {
            json.put(TEXT, it)
        }
        this.a?.let {
            color.put(A, it)
        }
        this.b?.let {
            color.put(B, it)
        }
        this.g?.let {
            color.put(G, it)
        }
        this.r?.let {
            color.put(R, it)
        }
        if (color.length() > 0) json.put(COLOR, color)
        return json.toString()
    }
}
