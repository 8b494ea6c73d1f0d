package com.oblazo.android.commons.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Event type class
 */
@Retention(RetentionPolicy.SOURCE)
public @interface EventType {
    /**
     * Receipt event type
     */
    String EVENT_TYPE_RECEIVED = "received";

    /**
     * Click event type
     */
    String EVENT_TYPE_CLICK = "click";

    /**
     * accept event type
     */
    String EVENT_TYPE_ACCEPT = "accept";

    /**
     * reject event type
     */
    String EVENT_TYPE_REJECT = "reject";

    /**
     * ask event type
     */
    String EVENT_TYPE_ASK = "ask";

    /**
     * update event type
     */
    String EVENT_TYPE_UPDATE = "update";

    /**
     * telephony permission type
     */
    String PERMISSION_TYPE_TELEPHONY = "telephony";

    /**
     * location permission type
     */
    String PERMISSION_TYPE_LOCATION = "location";
}
