/*
 * Reads the layer size from the play config: with concurrency 2 over five strategies the layers
 * are {0,1}, {2,3} and {4}, so a win at 3 makes 2 and 4 lose.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.ADStrategy;

import org.json.JSONObject;

import java.util.List;

/**
 * 瀑布流: strategies play in layers of the play config's concurrency (1 when absent), in play order.
 */
public class WaterfallPlayer extends StrategyLoader {
    public WaterfallPlayer(StrategyManager.StrategyListener listener, List<ADStrategy> strategies, JSONObject playConfig) {
        super(listener, strategies, playConfig == null ? 1 : playConfig.optInt("concurrency", 1));
    }
}
