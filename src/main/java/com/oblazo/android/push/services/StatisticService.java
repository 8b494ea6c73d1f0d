/*
 * Records push notification statistics on the IntentService worker thread, one intent at a time.
 * An intent is acted on only when its app key matches the one stored in preferences. Its extras
 * then fill an EventRequest that Client posts. If the intent also carries a JSON array of topic
 * names, a DeviceRequest with those topics is posted next. For click events the notification is
 * cancelled last. Any exception is caught and printed, so a bad intent ends its own handling
 * without stopping the service.
 */
package com.oblazo.android.push.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.oblazo.android.commons.models.ErrorModel;
import com.oblazo.android.commons.utils.CorePreferenceUtils;
import com.oblazo.android.commons.utils.Log;
import com.oblazo.android.push.api.Client;
import com.oblazo.android.push.api.requests.DeviceRequest;
import com.oblazo.android.push.api.requests.EventRequest;
import com.oblazo.android.push.callbacks.TopicsCallback;
import com.oblazo.android.push.models.Topic;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Servicio que se encarga de enviar datos de estadística al servicio, tanto click como delivery, y también se puede encargar de suscribir a topics.
 */
public class StatisticService extends IntentService {

    /**
     * Extra keys for the starting intent; the app key and push id are required, and the others
     * read in onHandleIntent fall back to defaults when absent.
     */
    public static final String EXTRA_APP_KEY = "StatisticService.EXTRA_APP_KEY";
    public static final String EXTRA_PUSH_ID = "StatisticService.EXTRA_PUSH_ID";
    public static final String EXTRA_EVENT_TYPE = "StatisticService.EXTRA_EVENT_TYPE";
    public static final String EXTRA_CLICKED_BUTTON = "StatisticService.EXTRA_CLICKED_BUTTON";
    public static final String EXTRA_SENDING_ID = "StatisticService.EXTRA_SENDING_ID";
    public static final String EXTRA_CAMPAIGN_ID = "StatisticService.EXTRA_CAMPAIGN_ID";
    public static final String EXTRA_ACTION_TOPICS = "StatisticService.EXTRA_ACTION_TOPICS";
    public static final String EXTRA_INTENT_ACTION = "StatisticService.EXTRA_INTENT_ACTION";
    public static final String EXTRA_JOURNEY_STATE_ID = "StatisticService.EXTRA_JOURNEY_STATE_ID";
    public static final String EXTRA_CJ_CURRENT_STATE_ID = "StatisticService.EXTRA_CJ_CURRENT_STATE_ID";
    public static final String EXTRA_JOURNEY_EXECUTION = "StatisticService.EXTRA_JOURNEY_EXECUTION";
    private static final String TAG = "StatisticService";

    public StatisticService() {
        // The TAG string names the worker thread that IntentService creates.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Created before the checks so the topics callback below can capture it as an
            // effectively final local.
            Log log = new Log(TAG, this);
            // Intents with no app key, a null one, or one different from the stored key are
            // dropped without sending any event.
            if(intent != null &&
                    intent.hasExtra(EXTRA_APP_KEY) &&
                    intent.getStringExtra(EXTRA_APP_KEY) != null &&
                    intent.getStringExtra(EXTRA_APP_KEY).equals(CorePreferenceUtils.getAppKey(getApplicationContext()))) {
                // Without a push id nothing is sent; the 0 default below only applies if the extra
                // exists with another type.
                if (intent.hasExtra(EXTRA_PUSH_ID)) {
                    int pushId = intent.getIntExtra(EXTRA_PUSH_ID, 0);
                    // A missing event type defaults to "click", which also triggers the
                    // notification cancel at the end.
                    String eventType = intent.hasExtra(EXTRA_EVENT_TYPE) ? intent.getStringExtra(EXTRA_EVENT_TYPE) : "click";
                    int clickedButton = intent.hasExtra(EXTRA_CLICKED_BUTTON) ? intent.getIntExtra(EXTRA_CLICKED_BUTTON, 0) : 0;
                    String sendingId = intent.hasExtra(EXTRA_SENDING_ID) ? intent.getStringExtra(EXTRA_SENDING_ID) : null;
                    String campaignId = intent.hasExtra(EXTRA_CAMPAIGN_ID) ? intent.getStringExtra(EXTRA_CAMPAIGN_ID) : null;
                    // Here 0 stands for absent: the setters below are only called for non-zero
                    // values, so a journey state id of 0, for example, is never set on the
                    // request.
                    int journeyStateId = intent.hasExtra(EXTRA_JOURNEY_STATE_ID) ? intent.getIntExtra(EXTRA_JOURNEY_STATE_ID, 0) : 0;
                    int cjCurrentStateId = intent.hasExtra(EXTRA_CJ_CURRENT_STATE_ID) ? intent.getIntExtra(EXTRA_CJ_CURRENT_STATE_ID, 0) : 0;
                    int journeyExecutionId = intent.hasExtra(EXTRA_JOURNEY_EXECUTION) ? intent.getIntExtra(EXTRA_JOURNEY_EXECUTION, 0) : 0;
                    EventRequest request = new EventRequest(getApplicationContext());
                    request.setEventType(eventType);
                    // The request takes the push id as text, so 42 becomes "42".
                    request.setPushId(String.valueOf(pushId));
                    request.setClickedButton(clickedButton);
                    request.setSendingId(sendingId);
                    request.setCampaignId(campaignId);
                    if(journeyStateId != 0) {
                        request.setJourneyStateId(journeyStateId);
                    }
                    if (cjCurrentStateId != 0){
                        request.setCjCurrentStateId(cjCurrentStateId);
                    }
                    if (journeyExecutionId != 0){
                        request.setJourneyExecution(journeyExecutionId);
                    }
                    // The event is posted before topics are handled and before the notification is
                    // cancelled.
                    Client.postEventPush(request);

                    if(intent.hasExtra(EXTRA_ACTION_TOPICS)) {
                        String actionTopics = intent.getStringExtra(EXTRA_ACTION_TOPICS);
                        if (actionTopics != null) {
                            // Starts empty so that, if the text cannot be parsed as a JSON array,
                            // the device request below is still posted with no topics.
                            String[] topics = new String[]{};
                            try {
                                JSONArray jsonArray = new JSONArray(actionTopics);
                                topics = new String[jsonArray.length()];
                                // Copies each array element as a string, so ["news","sports"]
                                // gives two topics.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    topics[i] = jsonArray.getString(i);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            DeviceRequest deviceRequest = new DeviceRequest(this);
                            deviceRequest.setTopics(topics);
                            // The result arrives through the callback and is only logged; nothing
                            // here waits for it or retries.
                            Client.postDeviceTopics(deviceRequest, new TopicsCallback() {
                                @Override
                                public void onFail(ErrorModel errorModel) {
                                    log.e(errorModel).writeLog();
                                }

                                @Override
                                public void onSuccess(Topic[] topics) {
                                    log.i("Topics Subscribe Success").writeLog();
                                }
                            });
                        }
                    }
                    // Only click events close the notification; other types, such as a delivery,
                    // leave it shown.
                    if(eventType.equals("click")){
                        // Cancelamos la notificación
                        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            // Cancels the notification whose id equals the push id.
                            manager.cancel(pushId);
                            // Below Android 12 the close-system-dialogs broadcast collapses the
                            // notification shade after the click; from Android 12 on it is not
                            // sent.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                getApplicationContext().sendBroadcast(it);
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            // Catches any failure, including one from Client or the notification manager, and only
            // prints it.
            e.printStackTrace();
        }
    }
}
