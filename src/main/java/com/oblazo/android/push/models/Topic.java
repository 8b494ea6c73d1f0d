/*
 * Push-channel topic built on CoreTopic and converted to and from JSON. Parsing reads the list
 * under "topics", or under "data" when "topics" is absent. Each Topic is filled from whichever
 * known keys are present, and the channel is set to PUSH. Serialising writes the fields back under
 * the same keys plus "channel".
 */
package com.oblazo.android.push.models;

import com.oblazo.android.commons.models.Channel;
import com.oblazo.android.commons.models.CoreTopic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic extends CoreTopic {

    public Topic() {
    }

    public Topic(String code, String name, boolean visible, boolean subscribed, String parentCode, Channel channel) {
        setCode(code);
        setName(name);
        setVisible(visible);
        setSubscribed(subscribed);
        setParentCode(parentCode);
        setChannel(channel);
    }

    /**
     * Returns an empty array, never null, when json is null or has neither key. If an element
     * cannot be read as an object, the JSONException ends the loop and the remaining slots stay
     * null. For example, three entries with a bad second one give [topic, null, null].
     */
    public static Topic[] topicArrayFromJson(JSONObject json) {
        Topic [] topicArray = new Topic[0];
        JSONArray jsonArray;
        if (json != null) {
            try {
                if (json.has("topics")) {
                    jsonArray = json.getJSONArray("topics");
                    topicArray = new Topic[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        topicArray[i] = topicFromJson(jsonArray.getJSONObject(i));
                    }
                } else if (json.has("data")) {
                    jsonArray = json.getJSONArray("data");
                    topicArray = new Topic[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i ++) {
                        topicArray[i] = topicFromJson(jsonArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return topicArray;
    }

    public static Topic topicFromJson(JSONObject json) {
        // Absent keys leave the CoreTopic defaults. A value of the wrong type stops parsing at
        // that field, keeps the earlier ones, and also skips setting the channel.
        Topic topic = new Topic();
        if (json != null) {
            try {
                if (json.has("code")) {
                    topic.setCode(json.getString("code"));
                }
                if (json.has("name")) {
                    topic.setName(json.getString("name"));
                }
                if (json.has("visible")) {
                    topic.setVisible(json.getBoolean("visible"));
                }
                if (json.has("subscribed")) {
                    topic.setSubscribed(json.getBoolean("subscribed"));
                }
                if (json.has("parentCode")) {
                    topic.setParentCode(json.getString("parentCode"));
                }
                topic.setChannel(Channel.PUSH);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return topic;
    }

    /**
     * Expects a non-null array, and each topic becomes one object in the same order.
     */
    public static JSONArray jsonArrayFromTopicArray(Topic [] array) {
        JSONArray jsonArray = new JSONArray();
        for (Topic topic: array) {
            jsonArray.put(jsonFromTopic(topic));
        }
        return jsonArray;
    }

    public static JSONObject jsonFromTopic(Topic topic) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so a null code, name or
            // parentCode does not appear in the output.
            json.put("code", topic.getCode());
            json.put("name", topic.getName());
            json.put("visible", topic.getVisible());
            json.put("subscribed", topic.getSubscribed());
            json.put("parentCode", topic.getParentCode());
            json.put("channel", topic.getChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
