/*
 * Form-posts the load's identifiers, parses the whole body into a StrategyResponse on Volley's
 * worker thread, and passes the strategies or a failure to its Listener. hbParams can be set
 * between sends so that a later send carries bidding params, and caching is turned off.
 */
package com.velrilio.sdk.strategy;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.models.ADStrategy;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 策略请求: POSTs placement_id, load_id and, once set, hb_params. It keeps its own listener, so
 * it may be added to the queue again after its answer came.
 */
public class StrategyRequest extends Request<StrategyResponse> {
    private final WindMillAdRequest adRequest;
    private final Listener listener;
    private Map<Integer, Map<String, String>> hbParams;

    public StrategyRequest(String url, WindMillAdRequest adRequest, Listener listener) {
        // No error listener is given because deliverError below sends failures to listener
        // instead.
        super(Method.POST, url, null);
        this.adRequest = adRequest;
        this.listener = listener;
        setShouldCache(false);
    }

    /**
     * Bidding params by channel id, sent as a JSON object.
     */
    public void setHbParams(Map<Integer, Map<String, String>> hbParams) {
        this.hbParams = hbParams;
    }

    @Override
    protected Map<String, String> getParams() {
        // Built anew for each send, so an hbParams set after construction goes out the next time
        // the request is sent.
        Map<String, String> params = new HashMap<>();
        params.put("placement_id", adRequest.getPlacementId());
        params.put("load_id", adRequest.getLoadId());
        if (hbParams != null) {
            Map<String, Object> byChannel = new HashMap<>();
            for (Map.Entry<Integer, Map<String, String>> entry : hbParams.entrySet()) {
                // JSON keys are strings, so channel ids become keys such as "9", each mapped to
                // that channel's param map, e.g. {"9":{"channel":"9"}}.
                byChannel.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            params.put("hb_params", new JSONObject(byChannel).toString());
        }
        return params;
    }

    @Override
    protected Response<StrategyResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded as UTF-8 whatever the headers say, with no cache entry; a malformed body, or
            // one without strategies, becomes a ParseError and reaches deliverError.
            return Response.success(new StrategyResponse(new JSONObject(new String(response.data, StandardCharsets.UTF_8))), null);
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(StrategyResponse response) {
        listener.onSuccess(response.strategies, response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // This is -1 when there is no HTTP response, as on a connection or parse failure, and
        // otherwise the status, such as 404; the strategy argument is always null here.
        int code = error.networkResponse == null ? -1 : error.networkResponse.statusCode;
        listener.onErrorResponse(null, code, String.valueOf(error));
    }

    public interface Listener {
        void onSuccess(List<ADStrategy> strategies, StrategyResponse resp);

        void onErrorResponse(ADStrategy s, int errorCode, String msg);
    }
}
