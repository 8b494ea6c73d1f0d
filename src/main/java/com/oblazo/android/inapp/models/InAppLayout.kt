package com.oblazo.android.inapp.models

import com.oblazo.android.inapp.Utils.InAppModelUtils
import java.io.Serializable
import org.json.JSONObject

/**
 * Model that defines the layout data for form view
 *
 * @property body <String> Body of the InApp.
 * @property type <String> Type of layout.
 * @property image <String> Image if exist.
 * @property title <InAppLayoutFeatures> title with specific features.
 * @property width <String> InApp width.
 * @property button <InAppLayoutFeatures> Button with specific features.
 * @property height <String> InApp height.
 * @property padding <String> Padding to the InApp.
 * @property borderRadius <String> Radius of the InApp.
 *
 * @constructor Create the layout with optional values, all of them null by default.
 */
class InAppLayout(
    body: String? = null,
    type: String? = null,
    image: String? = null,
    title: InAppLayoutFeatures? = null,
    width: String? = null,
    button: InAppLayoutFeatures? = null,
    height: String? = null,
    padding: String? = null,
    borderRadius: String? = null,
    backgroundColor: InAppLayoutFeatures? = null
) : Serializable {

    /**
     * Keys read by the JSON constructor and written by toString; both sides must use the same
     * names for a layout to be rebuilt from its own output.
     */
    companion object {
        private var BODY = "body"
        private var TYPE = "type"
        private var IMAGE = "image"
        private var TITLE = "title"
        private var WIDTH = "width"
        private var HEIGHT = "height"
        private var PADDING = "padding"
        private var BORDER_RADIUS = "borderRadius"
        private var BUTTON = "button"
        private var BACKGROUND_COLOR = "backgroundColor"
    }

    /**
     * Attribute with body of the InApp.
     */
    var body: String? = body

    /**
     * Attribute with type of layout.
     */
    var type: String? = type

    /**
     * Attribute with image if exist.
     */
    var image: String? = image

    /**
     * Attribute with title with specific features.
     */
    var title: InAppLayoutFeatures? = title

    /**
     * Attribute with width of the InApp
     */
    var width: String? = width

    /**
     * Attribute with button of the InApp.
     */
    var button: InAppLayoutFeatures? = button

    /**
     * Attribute with height of the InApp.
     */
    var height: String? = height

    /**
     * Attribute with padding of the InApp.
     */
    var padding: String? = padding

    /**
     * Attribute with border radius of the InApp.
     */
    var borderRadius: String? = borderRadius

    var backgroundColor: InAppLayoutFeatures? = backgroundColor

    /**
     * Constructor with features to the layout received as JSON.
     *
     * @param jsonObject <JSONObject> JSON with layout values.
     */
    constructor(jsonObject: JSONObject?) : this() {
        // A null object leaves every property at its null default, the same as the empty
        // constructor.
        if (jsonObject != null) {
            // Each key is optional, and a missing key keeps the earlier value. getString throws
            // JSONException when a present key holds JSON null, and this constructor does not
            // catch it.
            if (jsonObject.has(BODY)) {
                this.body = jsonObject.getString(BODY)
            }
            if (jsonObject.has(TYPE)) {
                this.type = jsonObject.getString(TYPE)
            }
            if (jsonObject.has(IMAGE)) {
                this.image = jsonObject.getString(IMAGE)
            }
            if (jsonObject.has(TITLE)) {
                // The title may arrive as a nested object or in another form, so it is passed
                // through convertToJsonObject before the feature parser reads it.
                val jsonObjectTitle = InAppModelUtils.convertToJsonObject(jsonObject.get(TITLE))
                this.title = InAppLayoutFeatures(jsonObjectTitle)
            }
            if (jsonObject.has(WIDTH)) {
                this.width = jsonObject.getString(WIDTH)
            }
            if (jsonObject.has(HEIGHT)) {
                this.height = jsonObject.getString(HEIGHT)
            }
            if (jsonObject.has(PADDING)) {
                this.padding = jsonObject.getString(PADDING)
            }
            if (jsonObject.has(BORDER_RADIUS)) {
                this.borderRadius = jsonObject.getString(BORDER_RADIUS)
            }
            if (jsonObject.has(BUTTON)) {
                // The button is normalised the same way as the title before parsing.
                val jsonObjectButton = InAppModelUtils.convertToJsonObject(jsonObject.get(BUTTON))
                this.button = InAppLayoutFeatures(jsonObjectButton)
            }
            if (jsonObject.has(BACKGROUND_COLOR) && jsonObject.get(BACKGROUND_COLOR).toString().length > 7) {
                val jsonObjectBackgroundColor = InAppModelUtils.convertToJsonObject(jsonObject.get(BACKGROUND_COLOR))
                this.backgroundColor = InAppLayoutFeatures(jsonObjectBackgroundColor)
            }

        }
    }

    /**
     * Builds a JSON string that holds only non-null properties, so absent values are left out
     * rather than written as null.
     */
    override fun toString(): String {
        val json = JSONObject()
        this.body?.let {
            json.put(BODY, it)
        }
        this.type?.let {
            json.put(TYPE, it)
        }
        this.image?.let {
            json.put(IMAGE, it)
        }
        this.title?.let {
            // Nested features are written as their JSON string, not as a nested JSONObject. A
            // reader therefore gets a string value for this key.
            json.put(TITLE, it.toString())
        }
        this.width?.let {
            json.put(WIDTH, it)
        }
        this.height?.let {
            json.put(HEIGHT, it)
        }
        this.padding?.let {
            json.put(PADDING, it)
        }
        this.borderRadius?.let {
            json.put(BORDER_RADIUS, it)
        }
        this.button?.let {
            json.put(BUTTON, it.toString())
        }
        this.backgroundColor?.let {
            json.put(BACKGROUND_COLOR, it.toString())
        }
        return json.toString()

    }
}
