/*
 * Parses the answer eagerly. Settings use opt calls, so absent keys give false, 0, an empty string
 * or null, while strategies is required: its absence or a non-object element throws JSONException.
 * Strategies keep the server's array order.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.ADStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 策略请求的应答. Its JSON keys are these field names.
 */
public class StrategyResponse {
    public final boolean hbEnabled;
    public final int cacheTime;
    public final boolean abTestEnabled;
    public final int abTestId;
    public final String groupId;
    /**
     * 0 waterfall, 1 parallel, 2 sequential.
     */
    public final int playMode;
    /**
     * What the player reads: "concurrency" for the waterfall. May be null.
     */
    public final JSONObject playConfig;
    /**
     * A plain mutable list, filled in the constructor; an empty array leaves it empty rather than
     * failing.
     */
    public final List<ADStrategy> strategies = new ArrayList<>();

    public StrategyResponse(JSONObject json) throws JSONException {
        hbEnabled = json.optBoolean("hbEnabled");
        cacheTime = json.optInt("cacheTime");
        abTestEnabled = json.optBoolean("abTestEnabled");
        abTestId = json.optInt("abTestId");
        groupId = json.optString("groupId");
        playMode = json.optInt("playMode");
        playConfig = json.optJSONObject("playConfig");
        JSONArray array = json.getJSONArray("strategies");
        for (int i = 0; i < array.length(); i++) {
            strategies.add(new ADStrategy(array.getJSONObject(i)));
        }
    }
}
