/*
 * Builds one PointEntityWind per call and logs it at debug level under TAG once the callback has
 * added its fields. The shorter overloads pass a null strategy, error code 0 and a null message
 * down to the full one. Fields are set in a fixed order, which is the order in which they print.
 */
package com.velrilio.sdk.utils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.ADStrategy;
import com.velrilio.sdk.point.PointEntityWind;

/**
 * 打点. Each point is written to the log, one line a point.
 */
public class ReportHelper {

    /**
     * fill receives the point typed as Object, so an implementation casts it to PointEntityWind to
     * set more fields.
     */
    public interface Callback {
        /**
         * Fills in what the caller adds to the point.
         */
        void fill(Object o);
    }

    public static void report(String category, WindMillAdRequest request, Callback callback) {
        report(category, request, null, callback);
    }

    public static void report(String category, WindMillAdRequest request, ADStrategy strategy, Callback callback) {
        report(category, request, strategy, 0, null, callback);
    }

    /**
     * An error code of 0 means none is given.
     */
    public static void report(String category, WindMillAdRequest request, ADStrategy strategy, int errorCode, String msg, Callback callback) {
        PointEntityWind point = new PointEntityWind();
        point.setCategory(category);
        point.setPlacement_id(request.getPlacementId());
        point.setLoad_id(request.getLoadId());
        if (strategy != null) {
            point.setChannel_id(String.valueOf(strategy.getChannel_id()));
            point.setName(strategy.getName());
        }
        // msg is set only with a nonzero code, so a message given with code 0 is dropped; request
        // must be non-null.
        if (errorCode != 0) {
            point.setError_code(String.valueOf(errorCode));
            point.setMsg(msg);
        }
        if (callback != null) {
            callback.fill(point);
        }
        WMLogUtil.d(WMLogUtil.TAG, "point " + point);
    }
}
