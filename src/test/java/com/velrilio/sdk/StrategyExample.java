/*
 * Drives a StrategyManager through Caller, which prints each callback and keeps it in public
 * fields so that callers can wait on them and assert them; StrategyManagerTest reuses it.
 * Callbacks posted to the main looper run only when await idles it, so results show up in the
 * fields between polls.
 */
package com.velrilio.sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.ADStrategy;
import com.velrilio.sdk.strategy.StrategyManager;
import com.velrilio.sdk.strategy.StrategyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the SDK's ad loader against the strategy server at -Dvelrilio.strategy.url: loads
 * -Dplacement, answers the price query with -Dprice (fails it when unset) and reports the strategy
 * named by -Dplay as loaded. Prints every callback and logged point.
 */
@RunWith(RobolectricTestRunner.class)
public class StrategyExample {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        // StrategyLoader reaches the SDK preferences through this context, so it must be set
        // before any load.
        ClientMetadata.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Integer.getInteger gives null when -Dprice is unset, which makes queryPrice report
        // failure.
        Caller caller = Caller.load(System.getProperty("placement", "waterfall"), new Caller(Integer.getInteger("price")));
        // loaded is still null when load returned on an error, a price query or the roughly 5 s
        // limit, so an empty list skips playing.
        for (ADStrategy strategy : caller.loaded == null ? new ArrayList<ADStrategy>() : caller.loaded) {
            if (strategy.getName().equals(System.getProperty("play"))) {
                // Plays each strategy whose name equals -Dplay; without -Dplay none matches, since
                // equals(null) is false.
                caller.manager.playStrategy(strategy);
            }
        }
        Caller.await(() -> false, 10); // lets a lose notice reach the server
    }

    /** The SDK's ad loader: prints and keeps every callback. */
    public static class Caller implements StrategyManager.StrategyListener {
        /**
         * Initialized before the constructor body runs, so the manager gets this Caller while
         * price is still unset; price is read only later, in queryPrice.
         */
        public final StrategyManager manager = new StrategyManager(this);
        private final Integer price;
        public List<ADStrategy> loaded;
        public String error;
        public ADStrategy queried;
        public ADStrategy won;
        public Integer priceReady;
        public final List<ADStrategy> lost = new ArrayList<>();
        public final List<String> built = new ArrayList<>();

        public Caller(Integer price) {
            this.price = price;
        }

        /** Loads the placement and waits for its strategies, an error or a price query. */
        public static Caller load(String placement, Caller caller) throws InterruptedException {
            caller.manager.load(new WindMillAdRequest(placement), 5000);
            await(() -> caller.loaded != null || caller.error != null || caller.queried != null, 100);
            return caller;
        }

        /** Runs the main looper's answers until done, at most steps times 50 ms. */
        public static void await(BooleanSupplier done, int steps) throws InterruptedException {
            // done is checked before each step, so a condition that is already true returns at
            // once; after steps rounds it returns even if done is still false.
            for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
                Thread.sleep(50);
                // Robolectric's paused main looper runs posted tasks only when idled, so callbacks
                // posted there run here, on the test thread.
                shadowOf(getMainLooper()).idle();
            }
        }

        public void onStrategiesLoaded(List<ADStrategy> strategies, StrategyResponse policy) {
            System.out.println("onStrategiesLoaded " + strategies + ", play mode " + policy.playMode);
            loaded = strategies;
        }

        public void onWin(ADStrategy strategy) {
            System.out.println("onWin " + strategy);
            won = strategy;
        }

        public void onLose(ADStrategy strategy) {
            System.out.println("onLose " + strategy);
            lost.add(strategy);
        }

        public void onPriceReady(ADStrategy strategy, int price) {
            System.out.println("onPriceReady " + strategy + " " + price);
            priceReady = price;
        }

        /**
         * Answers inside the manager's call: with no price it fails with ERROR_AD_NO_FILL's code;
         * otherwise -Dprice=45, for example, gives onPriceSuccess(strategy, 45).
         */
        public void queryPrice(ADStrategy strategy, StrategyManager.PriceCallback callback) {
            System.out.println("queryPrice " + strategy);
            queried = strategy;
            if (price == null) {
                callback.onPriceFail(strategy, new WMAdapterError(WindMillError.ERROR_AD_NO_FILL.getErrorCode(), "no price"));
            } else {
                callback.onPriceSuccess(strategy, price);
            }
        }

        public void onError(WindMillError error, String placementId) {
            // Joins the constant's name, the placement id and the current message with spaces,
            // e.g. a text starting ERROR_STRATEGY_REQUEST nope error_code:404, which the tests
            // match by prefix.
            this.error = error + " " + placementId + " " + error.getMessage();
            System.out.println("onError " + this.error);
        }

        public Map<String, String> buildParams(ADStrategy strategy) {
            System.out.println("buildParams " + strategy);
            built.add(strategy.getName());
            // Records names in call order and returns one param, the channel id under "channel".
            return Map.of("channel", String.valueOf(strategy.getChannel_id()));
        }
    }
}
