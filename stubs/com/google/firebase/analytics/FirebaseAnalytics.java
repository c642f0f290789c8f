/*
 * Stand-in for Google's Firebase Analytics SDK, which no registry here serves. It has only the
 * members the firebase-analytics Capacitor plugin calls. Nothing is sent anywhere: events are
 * written to the log and the user id, properties and settings are kept in memory.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /**
     * A new random id in each process, unlike Firebase Analytics, which keeps the app instance id
     * on the device across launches.
     */
    private final String appInstanceId = UUID.randomUUID().toString();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;
    private boolean collectionEnabled = true;
    private long sessionTimeoutDuration = 1800000;

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "event " + name + " user=" + userId + " params=" + params);
        }
    }

    /**
     * The app instance id stays the same here, whereas Firebase Analytics also resets it on this
     * call.
     */
    public void resetAnalyticsData() {
        userId = null;
        userProperties.clear();
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        sessionTimeoutDuration = milliseconds;
    }
}
