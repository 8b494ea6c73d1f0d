package com.oblazo.android.inapp.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema of one in-app message parsed from the "schema" JSON: the campaign code and its size.
 * Missing keys keep their defaults: null code, 0 width and height.
 */
public class InAppSchema implements Serializable {

    /**
     * The same keys are used by the constructor and by toString, which keeps the round trip
     * intact.
     */
    private static final String CODE = "code";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    private String code;
    private int width;
    private int height;

    /**
     * Accepts either a JSON string or a JSONObject, the forms InApp hands over. Null leaves every
     * default in place.
     */
    public InAppSchema(Object json) throws JSONException {
        if (json != null) {
            JSONObject mainJsonObject;
            // Any other type fails the cast with ClassCastException; malformed text throws
            // JSONException.
            if (json instanceof String) {
                mainJsonObject = new JSONObject((String) json);
            } else {
                mainJsonObject = (JSONObject) json;
            }
            if (mainJsonObject.has(CODE)) {
                // getString turns a number into text and a JSON null into the text "null".
                code = mainJsonObject.getString(CODE);
            }
            if (mainJsonObject.has(WIDTH)) {
                // A numeric string such as "320" is accepted and 12.7 becomes 12; other text
                // throws JSONException.
                width = mainJsonObject.getInt(WIDTH);
            }
            if (mainJsonObject.has(HEIGHT)) {
                height = mainJsonObject.getInt(HEIGHT);
            }
        }
    }

    public String getCode() {
        return code;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Written with the keys the constructor reads, so the text parses back to the same schema. A
     * null code is left out.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(CODE, code);
            json.put(WIDTH, width);
            json.put(HEIGHT, height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
