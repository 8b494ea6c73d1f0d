/*
 * Callback base that converts a successful JSON reply into a Topic array through
 * Topic.topicArrayFromJson. It routes a PushErrorModel through onError as the error id, message
 * title and description.
 */
package com.oblazo.android.push.callbacks;

import com.oblazo.android.commons.callbacks.BaseCallback;
import com.oblazo.android.push.models.PushErrorModel;
import com.oblazo.android.push.models.Topic;

import org.json.JSONObject;

public abstract class TopicsCallback extends BaseCallback {

    public abstract void onSuccess(Topic[] topics);

    @Override
    public void onSuccess(JSONObject data) {
        onSuccess(Topic.topicArrayFromJson(data));
    }

    public void showError(PushErrorModel error) {
        onError(error.getErrorCode().getErrorId(), error.getErrorMessage().getErrorMessage(), error.getDescriptionMessage());
    }
}
