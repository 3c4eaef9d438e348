/*
 * Stand-in for Firebase's RemoteMessage: a push message's data payload and the time it was sent,
 * built by the host that plays the push service.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getSentTime() {
        return sentTime;
    }
}
