package com.oblazo.android.inapp.models;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The InApp model.
 *
 * We are going to create a class with the same structure that the JSON in order to store the
 *     data received.
 */
public class InApp implements Serializable {

    /**
     * Inapp's extra.
     * Used to store data with intents.
     */
    public static final String EXTRA_INAPP = "com.oblazo.android.EXTRA_INAPP";

    /**
     * Inapp's extra action.
     * Used to store data with intents.
     */
    public static final String EXTRA_INAPP_ACTION = "StatisticInAppService." + "EXTRA_ACTION";

    /**
     * Json label for inAppId.
     */
    private static final String JSON_INAPP_ID = "inAppId";
    /**
     * This holds the same key as JSON_INAPP_ID. The constructor and toJson use this one, while
     * getInAppIdFromJson uses the other, so both must change together.
     */
    private static final String INAPPID = "inAppId";
    /**
     * Json label for lastVersionId.
     */
    private static final String LAST_VERSION_ID = "lastVersionId";
    /**
     * Json label for showOnce.
     */
    private static final String SHOW_ONCE = "showOnce";
    /**
     * Json label for cacheTtl.
     */
    private static final String CACHE_TTL = "cacheTtl";
    /**
     * Json label for schema.
     */
    private static final String SCHEMA = "schema";
    /**
     * Json label for properties.
     */
    private static final String PROPERTIES = "properties";
    /**
     * Json label for creationDate.
     */
    private static final String CREATION_DATE = "creationDate";
    /**
     * Json label for expiredDate.
     */
    private static final String EXPIRED_DATE = "expiredDate";
    /**
     * Json label for inAppShow.
     */
    private static final String JSON_INAPP_SHOW = "inAppShow";
    /**
     * Json label for inAppVersion.
     */
    private static final String JSON_INAPP_VERSION = "inAppVersion";
    /**
     * Json label for inApp version.
     */
    private static final String VERSION = "version";
    /**
     * Json label for properties.
     */
    private static final String JSON_PROPERTIES = "properties";
    /**
     * Json label for custom data.
     */
    private static final String JSON_CUSTOM_DATA = "customData";
    /**
     * Json label for any filter.
     */
    private static final String JSON_INAPP_FILTERS = "filters";
    /**
     * Json label for name.
     */
    private static final String JSON_INAPP_NAME = "name";

    /**
     * Variables InApp.
     */
    private int inAppId;
    private int lastVersionId;
    private boolean showOnce;
    private String creationDate;
    private String expiredDate;
    private InAppProperties properties;
    private String cacheTtl;
    private InAppSchema schema;
    private InAppShow inAppShow;
    /**
     * The map starts empty so the JSON constructor can add entries to it. The all-args constructor
     * replaces it with the caller's map.
     */
    private HashMap<String, String> customData = new HashMap<>();
    /**
     * Both versions default to 0. inAppVersion falls back to version when the JSON has no
     * inAppVersion key.
     */
    private int version=0;
    private int inAppVersion=0;
    /**
     * Not serialized; customData keeps its entries as text.
     */
    private transient JSONObject jsonCustomData;
    private InAppFilters filters;
    private String name = "";
    private boolean silent;

    /**
     * Constructor for InApp object with all information.
     *
     * This constructor allows for the creation of a new InApp object by passing in all of the
     *     parameters and creating the object with the passed in information.
     * @param inAppId - InApp identifier.
     * @param lastVersionId - The id for the last version of InApp.
     * @param showOnce - This is true if you want to show InApp only one time.
     * @param creationDate - The date of creation.
     * @param expiredDate - The InApp expiration date.
     * @param properties - The properties of InApp.
     * @param cacheTtl - The cache time to live for InApp.
     * @param schema - The InApp's schema. Contains useful information for the InApp.
     * @param inAppShow - The inAppShow of InApp.
     * @param customData - The custom data of InApp.
     * @param version - The InApp version.
     * @param name - The InApp name.
     */
    public InApp(int inAppId, int lastVersionId, boolean showOnce, String creationDate,
                 String expiredDate, InAppProperties properties, String cacheTtl,
                 InAppSchema schema, InAppShow inAppShow, HashMap<String, String> customData,
                 int version, String name) {
        // This constructor leaves filters and jsonCustomData null and inAppVersion at 0.
        this.inAppId = inAppId;
        this.lastVersionId = lastVersionId;
        this.showOnce = showOnce;
        this.creationDate = creationDate;
        this.expiredDate = expiredDate;
        this.properties = properties;
        this.cacheTtl = cacheTtl;
        this.schema = schema;
        this.inAppShow = inAppShow;
        this.customData = customData;
        this.version = version;
        this.name = name;
    }

    /**
     * Constructor for InApp object with JSON data.
     *
     * This constructor allows for the creation of a new InApp object by passing in all of the
     *     parameters and creating the object with the passed in information.
     * @param context - The app context.
     * @param json - The JSON data.
     * @throws JSONException - Class for JSON exceptions.
     */
    public InApp(Context context, String json) throws JSONException {
        // Malformed JSON text throws JSONException before any field is set.
        this(context, new JSONObject(json));
    }

    /**
     * Constructor for InApp object with JSON data.
     *
     * This constructor allows for the creation of a new InApp object by passing in all of the
     *     parameters and creating the object with the passed in information.
     * @param context - The app context.
     * @param jsonObject - The JSON data.
     * @throws JSONException - Class for JSON exceptions.
     */
    public InApp(Context context, JSONObject jsonObject) throws JSONException {
        // Every key is optional, and a missing key leaves the field's default. A key that is
        // present but cannot be read as the expected type throws JSONException and aborts the
        // whole construction. A null object leaves every field at its default, including
        // inAppShow, which stays null.
        if(jsonObject!=null) {
            if (jsonObject.has(INAPPID)) {
                inAppId = jsonObject.getInt(INAPPID);
            }
            if (jsonObject.has(LAST_VERSION_ID)) {
                lastVersionId = jsonObject.getInt(LAST_VERSION_ID);
            }
            if (jsonObject.has(CACHE_TTL)) {
                cacheTtl = jsonObject.getString(CACHE_TTL);
            }
            if (jsonObject.has(SCHEMA)) {
                // The raw value, either JSON text or an object, is passed on as is. toJson writes
                // schema and properties back as text, so a round trip hands these constructors a
                // String.
                schema = new InAppSchema(jsonObject.get(SCHEMA));
            }
            if (jsonObject.has(PROPERTIES)) {
                properties = new InAppProperties(jsonObject.get(PROPERTIES));
            }
            if (jsonObject.has(SHOW_ONCE)) {
                showOnce = jsonObject.getBoolean(SHOW_ONCE);
            }
            if (jsonObject.has(CREATION_DATE)) {
                creationDate = jsonObject.getString(CREATION_DATE);
            }
            if (jsonObject.has(EXPIRED_DATE)) {
                expiredDate = jsonObject.getString(EXPIRED_DATE);
            }
            // After a non-null object is parsed, inAppShow is always non-null, even when the key
            // is missing. A present value is turned into text first, so an object arrives as its
            // JSON string.
            inAppShow=new InAppShow("");
            if (jsonObject.has(JSON_INAPP_SHOW)) {
                inAppShow = new InAppShow(jsonObject.get(JSON_INAPP_SHOW).toString());
            }
            if (jsonObject.has(VERSION)) {
                version = jsonObject.getInt(VERSION);
                // The version is also copied into customData as text: version 3 gives the entry
                // "version" -> "3". This runs before the customData loop, so a "version" key
                // inside customData overwrites it.
                customData.put(VERSION, String.valueOf(version));
            }
            if (jsonObject.has(JSON_CUSTOM_DATA)) {
                jsonCustomData = jsonObject.getJSONObject(JSON_CUSTOM_DATA);
                Iterator<String> keys = jsonCustomData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value is read with getString, so customData holds only strings.
                    customData.put(key, jsonCustomData.getString(key));
                }
            }
            if (jsonObject.has(JSON_INAPP_FILTERS)) {
                // filters may arrive as JSON text, which is the form toJson writes, or as an
                // object. Any other type leaves filters null.
                if (jsonObject.get(JSON_INAPP_FILTERS) instanceof String) {
                    JSONObject filtersObject = new JSONObject(jsonObject.getString(JSON_INAPP_FILTERS));
                    filters = new InAppFilters(context, filtersObject);
                } else if (jsonObject.get(JSON_INAPP_FILTERS) instanceof JSONObject) {
                    filters = new InAppFilters(context, jsonObject.getJSONObject(JSON_INAPP_FILTERS));
                }
            }
            if (jsonObject.has(JSON_INAPP_NAME)) {
                name = jsonObject.getString(JSON_INAPP_NAME);
            }
            // This must run after version is parsed. For example, JSON with "version": 4 and no
            // inAppVersion gives inAppVersion 4.
            if (jsonObject.has(JSON_INAPP_VERSION))
                inAppVersion = jsonObject.getInt(JSON_INAPP_VERSION);
            else
                inAppVersion = version;
        }
    }

    /**
     * Constructor for InApp object with JSON data.
     *
     * This constructor allows for the creation of a new InApp object by passing in all of the
     *     parameters and creating the object with the passed in information.
     * @param json - The JSON data.
     * @throws JSONException - Class for JSON exceptions.
     */
    public InApp(String json) throws JSONException {
        // The filters receive a null Context from this constructor.
        this(null, new JSONObject(json));
    }

    /**
     * Get InAppId from Json.
     *
     * This returns the InApp Id from a Json.
     * @param json - The JSON data.
     * @return int - Returns the inAppId.
     */
    public static int getInAppIdFromJson(JSONObject json) throws JSONException {
        // A missing key returns 0, so 0 stands for "no id".
        int resultId = 0;
        if (json.has(JSON_INAPP_ID)) {
            resultId = json.getInt(JSON_INAPP_ID);
        }
        return resultId;
    }

    /**
     * Get Contenturl from Json.
     *
     * This returns the contentUrl json object.
     * @param jsonObject - The JSON data.
     * @return jsonObject - The JSON of contentUrl.
     */
    public static String getPropertiesFromJson(JSONObject jsonObject) throws JSONException {
        // Returns null when there is no properties key. Here properties must be a JSON object;
        // JSON text throws JSONException, unlike in the constructor.
        String properties = null;
        if (jsonObject.has(JSON_PROPERTIES)) {
            properties = InAppProperties.getContentUrlFromJson(jsonObject.getJSONObject(JSON_PROPERTIES));
        }
        return properties;
    }

    /**
     * Initialization of InApp.
     *
     * This creates an empty InApp object and return it when no information about similar packages
     *     is received.
     * @return InApp - The InApp object.
     */
    public static InApp initialization() {
        // Returns null if construction throws. Otherwise properties, schema and inAppShow are
        // non-null empty objects, while filters stays null.
        InApp inApp = null;
        try {
            inApp = new InApp(null, new JSONObject());
            inApp.properties = new InAppProperties(new JSONObject());
            inApp.schema = new InAppSchema(new JSONObject());
            inApp.inAppShow = new InAppShow("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return inApp;
    }

    /**
     * Get cacheTtl.
     *
     * @return The cacheTtl.
     */
    public String getCacheTtl() {
        return cacheTtl;
    }

    /**
     * Get creationDate.
     *
     * @return The creationDate.
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * Get customData.
     *
     * @return The customData.
     */
    public HashMap<String, String> getCustomData() {
        return customData;
    }

    /**
     * Get expiredDate.
     *
     * @return The expiredDate.
     */
    public String getExpiredDate() {
        return expiredDate;
    }

    /**
     * Get filters.
     *
     * @return The filters.
     */
    public InAppFilters getFilters() {
        return filters;
    }

    /**
     * Get inAppId.
     *
     * @return The inAppId.
     */
    public int getInAppId() {
        return inAppId;
    }

    /**
     * Get inAppShow.
     *
     * @return inAppShow.
     */
    public InAppShow getInAppShow() {
        return inAppShow;
    }

    /**
     * Get inAppVersion.
     *
     * @return The inAppVersion.
     */
    public int getInAppVersion() {
        return inAppVersion;
    }

    /**
     * Get jsonCustomData.
     *
     * @return The jsonCustomData.
     */
    public JSONObject getJsonCustomData() {
        return jsonCustomData;
    }

    /**
     * Get lastVersionId.
     *
     * @return The lastVersionId.
     */
    public int getLastVersionId() {
        return lastVersionId;
    }

    /**
     * Get name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get properties.
     *
     * @return The properties.
     */
    public InAppProperties getProperties() {
        return properties;
    }

    /**
     * Get schema.
     *
     * @return The schema.
     */
    public InAppSchema getSchema() {
        return schema;
    }

    /**
     * Get version.
     *
     * @return The version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Get isShowOnce.
     *
     * @return true if the InApp should only be shown once, false otherwise.
     */
    public boolean isShowOnce() {
        return showOnce;
    }

    /**
     * Check if the InApp is in silent mode.
     *
     * @return true if the InApp is in silent mode, false if it is shown to users.
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Set cacheTtl.
     *
     * @param cacheTtl - The new cacheTtl.
     */
    public void setCacheTtl(String cacheTtl) {
        this.cacheTtl = cacheTtl;
    }

    /**
     * Set creationDate.
     *
     * @param creationDate - The new creationDate.
     */
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Set customData.
     *
     * @param customData - The new customData.
     */
    public void setCustomData(HashMap<String, String> customData) {
        this.customData = customData;
    }

    /**
     * Set expiredDate.
     *
     * @param expiredDate - The new expiredDate.
     */
    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * Set filters.
     *
     * @param filters - The new filters.
     */
    public void setFilters(InAppFilters filters) {
        this.filters = filters;
    }

    /**
     * Set inAppId.
     *
     * @param inAppId - The new inAppId.
     */
    public void setInAppId(int inAppId) {
        this.inAppId = inAppId;
    }

    /**
     * Set inAppShow.
     *
     * @param inAppShow - The new inAppShow.
     */
    public void setInAppShow(InAppShow inAppShow) {
        this.inAppShow = inAppShow;
    }

    /**
     * Set jsonCustomData.
     *
     * @param jsonCustomData - The new jsonCustomData.
     */
    public void setJsonCustomData(JSONObject jsonCustomData) {
        this.jsonCustomData = jsonCustomData;
    }

    /**
     * Set lastVersionId.
     *
     * @param lastVersionId - The new lastVersionId.
     */
    public void setLastVersionId(int lastVersionId) {
        this.lastVersionId = lastVersionId;
    }

    /**
     * Set name.
     *
     * @param name - The new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set properties.
     *
     * @param properties - The new properties.
     */
    public void setProperties(InAppProperties properties) {
        this.properties = properties;
    }

    /**
     * Set schema.
     *
     * @param schema - The new schema.
     */
    public void setSchema(InAppSchema schema) {
        this.schema = schema;
    }

    /**
     * Set showOnce.
     *
     * @param showOnce - The new showOnce.
     */
    public void setShowOnce(boolean showOnce) {
        this.showOnce = showOnce;
    }

    /**
     * Set version.
     *
     * @param version - The new version.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Convert the object in JSON.
     *
     * @return JSONObject - JSONObject with inAPp data.
     */
    public JSONObject toJson() throws JSONException {
        // schema and properties must be non-null here, because only JSONException is caught; an
        // in-app without filters gets no filters key. Null strings are left out, since org.json
        // put with a null value removes the key. inAppVersion and silent are not written, so
        // parsing the result sets inAppVersion from version.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(INAPPID, inAppId);
            jsonObject.put(LAST_VERSION_ID, lastVersionId);
            jsonObject.put(SHOW_ONCE, showOnce);
            jsonObject.put(CACHE_TTL, cacheTtl);
            jsonObject.put(SCHEMA, schema.toString());
            jsonObject.put(PROPERTIES, properties.toString());
            jsonObject.put(CREATION_DATE, creationDate);
            jsonObject.put(EXPIRED_DATE, expiredDate);
            jsonObject.put(JSON_INAPP_SHOW, inAppShow);
            jsonObject.put(VERSION, version);
            // Without the parsed JSON, as after the all-args constructor, the map is written.
            jsonObject.put(JSON_CUSTOM_DATA, jsonCustomData != null || customData == null ? jsonCustomData : new JSONObject(customData));
            jsonObject.put(JSON_INAPP_FILTERS, filters != null ? filters.toString() : null);
            jsonObject.put(JSON_INAPP_NAME, name);
        } catch(JSONException e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Converts the object to String.
     *
     * @return The string value for the object.
     */
    @Override
    public String toString() {
        // If toJson throws, this returns "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject=toJson();
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
