package com.oblazo.android.inapp.models;

import com.oblazo.android.commons.models.CoreAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InApp Action model.
 *
 * We are going to create a class with the same structure that the JSON in order to store the
 *     data received.
 *
 */

public class InAppAction extends CoreAction {

    /**
     * Inapp's extra action.
     * Used to store data with intents.
     */
    public static final String ACTION = "action";

    /**
     * Json label for actionId.
     */
    private static final String ACTION_ID = "actionId";

    /**
     * Variables InAppAction.
     */
    private int actionId = -1;

    /**
     * Constructor for InAppAction object with all information.
     *
     * This constructor allows for the creation of a new InAppAction object by passing in all of the
     *     parameters and creating the object with the passed in information.
     * @param data - The Data received.
     * @throws JSONException
     */
    public InAppAction(Object data) throws JSONException {
        // The parent constructor receives the raw data before actionId is read.
        super(data);
        if (data != null) {
            JSONObject jsonObject;
            // data must be JSON text or a JSONObject; any other non-null type fails the cast with
            // ClassCastException. Malformed text throws JSONException.
            if (data instanceof String) {
                jsonObject = new JSONObject((String) data);
            } else {
                jsonObject = (JSONObject) data;
            }
            if (jsonObject.has(ACTION_ID)) {
                // When the key is absent, actionId stays -1, so -1 means there is no action id.
                actionId = jsonObject.getInt(ACTION_ID);
            }
        }
    }
    /**
     * Get actionId from InApp.
     *
     * @returns int - the actionId.
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * Converts the object to JSON.
     *
     * @return The JSON value for the object.
     */
    @Override
    public JSONObject toJson() {
        // actionId is always written, including -1, into the object built by the parent.
        JSONObject jsonObject = super.toJson();
        try {
            jsonObject.put(ACTION_ID, actionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // The text form always matches toJson, including actionId.
        return toJson().toString();
    }
}
