/*
 * Holds an in-app message's display settings parsed from JSON: action, content URL, show time,
 * layout, show and click counts and the dismiss-forever flag. The constructor takes a JSON string
 * or JSONObject, reads only the keys that are present and keeps the defaults for the rest. toJson
 * writes the fields back under the same keys. showTime is kept in milliseconds inside the object
 * and in seconds in JSON, so a value of 7 comes back out as 7.
 */
package com.oblazo.android.inapp.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppProperties implements Serializable {

    protected static final String PROPERTIES = "properties";

    private static final String ACTION = "action";
    private static final String CONTENT_URL = "contentUrl";
    /**
     * Holds the same key text as CONTENT_URL, and getContentUrlFromJson reads it.
     */
    private static final String JSON_CONTENT_URL = "contentUrl";
    private static final String SHOWTIME = "showTime";
    private static final String LAYOUT = "layout";
    private static final String NUMBER_OF_SHOWS = "numberOfShows";
    private static final String NUMBER_OF_CLICKS = "numberOfClicks";
    private static final String DISMISS_FOREVER = "dismissForever";

    private InAppAction action;
    private String contentUrl;
    /**
     * Milliseconds; stays 0 when the key is absent.
     */
    private int showTime;
    private InAppLayout layout;

    //Number of shows of the InApp
    private int numberOfShows = 0;
    //Number of Cliks on InApp
    private int numberOfClicks = 0;
    private boolean dismissForever = false;

    /**
     * With null, every field keeps its default. Any type other than String or JSONObject fails the
     * cast, and a malformed string throws JSONException.
     */
    public InAppProperties(Object json) throws JSONException {
        if (json != null) {
            JSONObject mainJsonObject;
            if (json instanceof String) {
                mainJsonObject = new JSONObject((String) json);
            } else {
                mainJsonObject = (JSONObject) json;
            }
            if (mainJsonObject.has(ACTION)) {
                Object dataAction = mainJsonObject.get(ACTION);
                // The raw value goes to InAppAction whatever its JSON type.
                action = new InAppAction(dataAction);
            }
            if (mainJsonObject.has(CONTENT_URL)) {
                contentUrl = mainJsonObject.getString(CONTENT_URL);
            }
            if (mainJsonObject.has(SHOWTIME)) {
                // 5 seconds becomes 5000; because getInt truncates numbers, 2.5 becomes 2000.
                showTime = (mainJsonObject.getInt(SHOWTIME) * 1000);
            }
            if (mainJsonObject.has(LAYOUT)) {
                // A layout stored as a string is parsed again. A value that is neither a string
                // nor an object leaves layout null.
                if(mainJsonObject.get(LAYOUT) instanceof String){
                    layout = new InAppLayout(new JSONObject(mainJsonObject.getString(LAYOUT)));
                } else if(mainJsonObject.get(LAYOUT) instanceof JSONObject){
                    layout = new InAppLayout(mainJsonObject.getJSONObject(LAYOUT));
                }

            }
            if(mainJsonObject.has(NUMBER_OF_SHOWS)){
                numberOfShows = mainJsonObject.getInt(NUMBER_OF_SHOWS);
            }
            if(mainJsonObject.has(NUMBER_OF_CLICKS)){
                numberOfClicks = mainJsonObject.getInt(NUMBER_OF_CLICKS);
            }
            if(mainJsonObject.has(DISMISS_FOREVER)){
                dismissForever = mainJsonObject.getBoolean(DISMISS_FOREVER);
            }
        }
    }

    /**
     * Reads only the URL from an object without building the whole model, and returns null when
     * the key is missing.
     */
    public static String getContentUrlFromJson(JSONObject json) throws JSONException{
        if (json.has(JSON_CONTENT_URL)) {
            return json.getString(JSON_CONTENT_URL);
        }
        return null;
    }

    public InAppAction getAction() {
        return action;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public boolean getDismissForever(){
        return dismissForever;
    }

    public InAppLayout getLayout() {
        return layout;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public int getNumberOfShows() {
        return numberOfShows;
    }

    public int getShowTime() {
        return showTime;
    }

    public void setAction(InAppAction action) {
        this.action = action;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setDismissForever(boolean dismissForever){
        this.dismissForever = dismissForever;
    }

    public void setLayout(InAppLayout layout) {
        this.layout = layout;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }

    public void setNumberOfShows(int numberOfShows) {
        this.numberOfShows = numberOfShows;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * Output uses the same keys as the parser, with showTime back in seconds.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (action != null) {
                // The action is written as its toString, not as a nested object.
                json.put(ACTION, action.toString());
            }
            // org.json drops a key whose value is null, so a null contentUrl leaves the key out.
            json.put(CONTENT_URL, contentUrl);
            // Integer division drops partial seconds: 2500 ms is written as 2.
            json.put(SHOWTIME, showTime / 1000);
            if (layout != null) {
                json.put(LAYOUT, layout);
            }
            json.put(NUMBER_OF_SHOWS, numberOfShows);
            json.put(NUMBER_OF_CLICKS, numberOfClicks);
            json.put(DISMISS_FOREVER, dismissForever);
        } catch (JSONException e) {
            // Whatever was put before the error is still returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Gives the JSON text that toJson builds.
        return toJson().toString();
    }
}
