package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's tracker (the analytics service can't be had here). It queues
 * page views and events and, when dispatched, logs each under the tag "GoogleAnalyticsTracker".
 */
public class GoogleAnalyticsTracker {

    public static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker instance;

    private final List<String> queue = new ArrayList<String>();

    private String accountId;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
    }

    public synchronized void trackPageView(String page) {
        queue.add("pageview " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        queue.add("event " + category + "/" + action + " label=" + label + " value=" + value);
    }

    /**
     * Sends the queued hits, here by logging them, and empties the queue. Returns false when
     * nothing was queued or the tracker was not started.
     */
    public synchronized boolean dispatch() {
        if (accountId == null || queue.isEmpty()) {
            return false;
        }
        for (String hit : queue) {
            Log.i(TAG, accountId + " " + hit);
        }
        queue.clear();
        return true;
    }

    public synchronized void stop() {
        accountId = null;
    }
}
