/*
 * Base of the play modes, which differ only in the concurrency they pass in. start and pause gate
 * play, and the won flag makes the first accepted play final. Each win's time is stored per
 * channel in the SDK preferences, where isFiltered reads it on later loads.
 */
package com.velrilio.sdk.strategy;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.models.ADStrategy;
import com.velrilio.sdk.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 策略播放器. The caller loads each strategy's ad and reports one whose ad loaded through play. While
 * the player is started and has named no winner, that strategy wins, and the strategies that the
 * mode passes over lose: the others in its layer of concurrency strategies, and all later layers.
 */
public abstract class StrategyLoader {
    private static final String LAST_WIN = "last_win_";

    private final StrategyManager.StrategyListener listener;
    private final List<ADStrategy> strategies;
    private final int concurrency;
    private boolean started;
    private boolean won;

    StrategyLoader(StrategyManager.StrategyListener listener, List<ADStrategy> strategies, int concurrency) {
        this.listener = listener;
        this.strategies = strategies;
        this.concurrency = concurrency;
    }

    /**
     * True while less than the strategy's load interval has passed since a strategy of its channel
     * last won.
     */
    public static boolean isFiltered(ADStrategy strategy) {
        long lastWin = PrefsHelper.getPrefs(ClientMetadata.getInstance().getContext()).getLong(LAST_WIN + strategy.getChannel_id(), 0);
        // With no stored win, the default 0 lets the strategy pass; with an interval of 60 and a
        // win 10 s ago, 10000 < 60000, so it is filtered.
        return System.currentTimeMillis() - lastWin < strategy.getLoad_interval() * 1000L;
    }

    public void start() {
        started = true;
    }

    public void pause() {
        started = false;
    }

    public void play(ADStrategy strategy) {
        int index = strategies.indexOf(strategy);
        // A strategy outside this list, any play while paused, or a play after a win is dropped
        // without callbacks.
        if (!started || won || index < 0) {
            return;
        }
        won = true;
        PrefsHelper.getPrefs(ClientMetadata.getInstance().getContext()).edit()
                .putLong(LAST_WIN + strategy.getChannel_id(), System.currentTimeMillis()).apply();
        listener.onWin(strategy);
        // Rounds the index down to the first slot of its layer: with concurrency 2 and winner 3,
        // the sublist starts at 2, so 2 and 4 onward lose, and 0 and 1 get nothing.
        List<ADStrategy> losers = new ArrayList<>(strategies.subList(index / concurrency * concurrency, strategies.size()));
        losers.remove(strategy);
        for (ADStrategy loser : losers) {
            listener.onLose(loser);
        }
    }
}
