/*
 * Uses the strategy count as concurrency, so every strategy falls in layer 0 and any win makes all
 * the others lose.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.ADStrategy;

import org.json.JSONObject;

import java.util.List;

/**
 * 并行: every strategy plays at once, in one layer.
 */
public class ParallelPlayer extends StrategyLoader {
    public ParallelPlayer(StrategyManager.StrategyListener listener, List<ADStrategy> strategies, JSONObject playConfig) {
        super(listener, strategies, strategies.size());
    }
}
