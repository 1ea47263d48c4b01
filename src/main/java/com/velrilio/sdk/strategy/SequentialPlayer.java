/*
 * With concurrency 1 each strategy is its own layer, so a win makes every later strategy lose and
 * none before it.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.ADStrategy;

import java.util.List;

/**
 * 顺序: one strategy at a time, in play order.
 */
public class SequentialPlayer extends StrategyLoader {
    public SequentialPlayer(StrategyManager.StrategyListener listener, List<ADStrategy> strategies) {
        super(listener, strategies, 1);
    }
}
