/*
 * Turns one ad-source entry of the strategy answer into an object, with any server-bidding result
 * nested in HbResponse. Identity fields are fixed at parse time, while price, ecpm, playIndex and
 * the lose URL stay settable, so later steps can record a bid or a position on the same object.
 * StrategyLoader reads channel_id and load_interval to hold back recent winners.
 */
package com.velrilio.sdk.models;

import org.json.JSONObject;

/**
 * 广告源策略, read from the strategy answer: its JSON keys are these field names.
 */
public class ADStrategy {
    private final String name;
    private final int channel_id;
    private final int hb;
    private final int bid_type;
    private int price;
    private int ecpm;
    private final int load_interval; // seconds after a win of its channel before it bids again
    private final HbResponse hbResponse;
    /**
     * Not read from JSON, so it is 0 until setPlayIndex; the tests expect it to match the
     * strategy's index in the loaded list.
     */
    private int playIndex;

    /**
     * Every key is read with an opt call, so a missing key gives 0 or an empty string instead of
     * throwing; the tests build strategies from nothing but a price this way.
     */
    public ADStrategy(JSONObject json) {
        name = json.optString("name");
        channel_id = json.optInt("channel_id");
        hb = json.optInt("hb");
        bid_type = json.optInt("bid_type");
        price = json.optInt("price");
        ecpm = json.optInt("ecpm");
        load_interval = json.optInt("load_interval");
        JSONObject hbJson = json.optJSONObject("hb_response");
        // Without hb_response, getHbResponse returns null, so callers check for that before
        // reading hb_id or lose_url.
        hbResponse = hbJson == null ? null : new HbResponse(hbJson);
    }

    public String getName() {
        return name;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public int getHb() {
        return hb;
    }

    public int getBid_type() {
        return bid_type;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getEcpm() {
        return ecpm;
    }

    public void setEcpm(int ecpm) {
        this.ecpm = ecpm;
    }

    public int getLoad_interval() {
        return load_interval;
    }

    public HbResponse getHbResponse() {
        return hbResponse;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    @Override
    public String toString() {
        return name + "(channel " + channel_id + ", price " + price + ")";
    }

    /**
     * 服务端竞价结果
     */
    public static class HbResponse {
        private final String hb_id;
        private String lose_url;

        HbResponse(JSONObject json) {
            hb_id = json.optString("hb_id");
            lose_url = json.optString("lose_url");
        }

        public String getHb_id() {
            return hb_id;
        }

        public String getLose_url() {
            return lose_url;
        }

        public void setLose_url(String lose_url) {
            this.lose_url = lose_url;
        }
    }
}
