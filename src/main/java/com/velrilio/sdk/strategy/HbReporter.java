/*
 * Queues a GET on the shared Volley queue and only logs the outcome, success at debug level and
 * failure at error level, so nothing comes back to the caller.
 */
package com.velrilio.sdk.strategy;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.czhj.sdk.common.network.Networking;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.ADStrategy;

/**
 * 竞价结果通知: sends a bidding notice, such as a lose URL; an empty URL sends nothing.
 */
public class HbReporter {

    public static void report(final String url, final String event, final ADStrategy strategy, WindMillAdRequest adRequest) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // strategy must be non-null; its name is captured once in this string, which both
        // callbacks log.
        final String what = event + " notice of " + strategy.getName();
        Networking.getRequestQueue().add(new StringRequest(Request.Method.GET, url,
                response -> WMLogUtil.d(WMLogUtil.TAG, what + " sent"),
                error -> WMLogUtil.e(what + " failed: " + error)));
    }
}
