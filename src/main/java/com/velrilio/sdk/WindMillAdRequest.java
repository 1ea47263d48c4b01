/*
 * Pairs the placement id given at construction with a random UUID string drawn once per instance,
 * so two loads of one placement still carry distinct load ids.
 */
package com.velrilio.sdk;

import java.util.UUID;

/**
 * 一次广告请求: the placement it is for, and a new load id for each request.
 */
public class WindMillAdRequest {
    private final String placementId;
    private final String loadId = UUID.randomUUID().toString();

    public WindMillAdRequest(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getLoadId() {
        return loadId;
    }
}
