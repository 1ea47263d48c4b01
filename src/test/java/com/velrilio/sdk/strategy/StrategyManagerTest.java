/*
 * Runs the manager end to end against one in-process StrategyServer that serves placement files
 * from stubs/placements, collecting callbacks through StrategyExample.Caller. Tests assert the
 * order of loaded strategies, the win and lose callbacks, points found in the log, and the lose
 * notices the server received. The server and its notices list are shared by all tests.
 */
package com.velrilio.sdk.strategy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.czhj.sdk.common.ClientMetadata;
import com.velrilio.sdk.StrategyExample.Caller;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.ADStrategy;
import com.velrilio.sdk.utils.PrefsHelper;
import com.velrilio.server.StrategyServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StrategyManagerTest {
    private static StrategyServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which setUp reads back into the URL.
        server = new StrategyServer(0, Paths.get("stubs/placements"));
    }

    @Before
    public void setUp() {
        // Runs before each test; loadErrorsReachTheCaller also calls it to restore the URL after
        // changing it.
        System.setProperty("velrilio.strategy.url", "http://localhost:" + server.http.getAddress().getPort() + "/strategy");
        ClientMetadata.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    private static Caller load(String placement, Integer price) throws InterruptedException {
        return Caller.load(placement, new Caller(price));
    }

    private static String names(List<ADStrategy> strategies) {
        return strategies.stream().map(ADStrategy::getName).collect(Collectors.joining(" "));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(WMLogUtil.TAG).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void loadsWaterfallAndPlaysItInLayers() throws Exception {
        Caller caller = load("waterfall", null);
        assertEquals("alpha bravo charlie delta echo", names(caller.loaded));
        assertEquals(4, caller.loaded.get(4).getPlayIndex());
        assertEquals(300, PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).getInt("waterfall", 0));
        assertTrue(logged("category=respond_aggre_strategy"));

        // The expected losers imply layers of two: delta at 3 shares its layer with charlie at 2,
        // echo lies beyond it, and alpha and bravo get no callback.
        caller.manager.playStrategy(caller.loaded.get(3));
        assertEquals("delta", caller.won.getName());
        assertEquals("charlie echo", names(caller.lost));
    }

    @Test
    public void serverBiddingSendsTheRequestAgainWithParams() throws Exception {
        // buildParams runs for foxtrot and then golf, yet the loaded list has golf first; the
        // server answers from the .hb.json file only when hb_params is posted.
        Caller caller = load("hb", null);
        assertEquals(Arrays.asList("foxtrot", "golf"), caller.built);
        assertEquals("golf foxtrot", names(caller.loaded));
    }

    @Test
    public void loadErrorsReachTheCaller() throws Exception {
        // All three failures use the ERROR_STRATEGY_REQUEST prefix but differ in the code after
        // it: its own code with no URL, ERROR_NETWORK's code when the host does not resolve, and
        // 404 when the server has no file for the placement.
        String failed = "ERROR_STRATEGY_REQUEST nope error_code:";
        System.clearProperty("velrilio.strategy.url");
        assertTrue(load("nope", null).error.startsWith(failed + WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode()));
        System.setProperty("velrilio.strategy.url", "http://no-such-host.invalid/strategy");
        assertTrue(load("nope", null).error.startsWith(failed + WindMillError.ERROR_NETWORK.getErrorCode()));
        setUp();
        Caller caller = load("nope", null);
        assertTrue(caller.error.startsWith(failed + "404"));
        assertTrue(logged("category=error"));
        // Cleared so that the reused caller waits again, since load's wait ends once error is
        // non-null.
        caller.error = null;
        assertTrue(Caller.load("empty", caller).error.startsWith("ERROR_NULL_STRATEGY empty"));
    }

    @Test
    public void clientBidderMergesByItsPrice() throws Exception {
        // The shared server keeps notices across tests, so they are cleared before counting.
        server.notices.clear();
        // At 45, c2c takes index 1 with its ecpm set to its price, the server bidders s2s9 and
        // s2s5 leave the list, and each of their channels gets a lose notice.
        Caller higher = load("bidding", 45);
        assertEquals("wf50 c2c wf30 wf10", names(higher.loaded));
        assertEquals(1, higher.loaded.get(1).getPlayIndex());
        assertEquals(45, higher.loaded.get(1).getEcpm());
        assertTrue(logged("category=bid_c2c") && logged("category=lose"));
        // Notices arrive over HTTP on other threads, so this polls for up to about 5 s and
        // compares them as a set, since their order is not fixed.
        Caller.await(() -> server.notices.size() >= 2, 100);
        assertEquals(Set.of("GET /lose?channel=9", "GET /lose?channel=5"), new HashSet<>(server.notices));

        // At 20, c2c is left out, the server bidders stay, and onPriceReady reports 40 rather than
        // the client price.
        Caller lower = load("bidding", 20);
        assertEquals("wf50 s2s9 s2s5 wf30 wf10", names(lower.loaded));
        assertEquals(40, (int) lower.priceReady);

        // At 40 only the first two positions are fixed; c2c and s2s5 may come in either order
        // after them.
        Caller tie = load("bidding", 40);
        assertEquals("wf50 s2s9", names(tie.loaded.subList(0, 2)));
        assertEquals(Set.of("s2s5", "c2c"), Set.of(tie.loaded.get(2).getName(), tie.loaded.get(3).getName()));
    }

    @Test
    public void failedPriceDispatchesTheRest() throws Exception {
        // A failed price query still lets the server bidders through, and onPriceReady reports 25.
        Caller failed = load("bidding", null);
        assertEquals(25, (int) failed.priceReady);
        assertEquals("wf50 s2s9 s2s5 wf30 wf10", names(failed.loaded));

        StrategyManager.PriceCallback[] late = new StrategyManager.PriceCallback[1];
        // Keeps the callback instead of answering; load returns once queried is set, so the query
        // is still open.
        Caller silent = Caller.load("bidder", new Caller(null) {
            public void queryPrice(ADStrategy strategy, StrategyManager.PriceCallback callback) {
                queried = strategy;
                late[0] = callback;
            }
        });
        assertNull(silent.error);
        // Idling the main looper through 3 s of its clock fires the time-out, reported as
        // ERROR_AD_NO_FILL with a WMAdapterError holding ERROR_LOAD_AD_TIME_OUT's code.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(silent.error.startsWith("ERROR_AD_NO_FILL bidder WMAdapterError{code=" + WindMillError.ERROR_LOAD_AD_TIME_OUT.getErrorCode()));
        // A price that arrives after the time-out is ignored, so loaded stays null.
        late[0].onPriceSuccess(silent.queried, 30);
        assertNull(silent.loaded);
    }

    @Test
    public void recentWinnerIsFilteredFromBidding() throws Exception {
        Caller first = load("bidding", 45);
        // Playing c2c stores its channel's win time, so the next load filters it out before any
        // price query and logs a point with ERROR_AD_LOAD_FRE_FILTER's code.
        first.manager.playStrategy(first.loaded.get(1));
        assertEquals("c2c", first.won.getName());

        Caller again = load("bidding", 45);
        assertNull(again.queried);
        assertTrue(logged("error_code=" + WindMillError.ERROR_AD_LOAD_FRE_FILTER.getErrorCode()));
        assertEquals("wf50 s2s9 s2s5 wf30 wf10", names(again.loaded));
    }

    @Test
    public void findInsertIndexKeepsPriceOrder() throws Exception {
        List<ADStrategy> prices = Arrays.asList(strategy(50), strategy(30), strategy(10));
        StrategyManager manager = new StrategyManager(null);
        // Prices fall down the list: 30 goes before the equal 30 at index 1, 60 goes first, 5 goes
        // at the end, and any price goes into an empty list at 0.
        assertEquals(1, manager.findInsertIndex(strategy(30), prices));
        assertEquals(0, manager.findInsertIndex(strategy(60), prices));
        assertEquals(3, manager.findInsertIndex(strategy(5), prices));
        assertEquals(0, manager.findInsertIndex(strategy(5), List.of()));
    }

    private static ADStrategy strategy(int price) throws Exception {
        // Only price is set; everything else takes its opt default, so name is empty and
        // hb_response is null.
        return new ADStrategy(new JSONObject().put("price", price));
    }

    @Test
    public void eachModeNamesItsLosersWhileStarted() throws Exception {
        Caller parallel = load("parallel", null);
        // Playing works straight after load, without startPlaying; in one parallel layer, bravo's
        // win makes alpha and charlie lose.
        parallel.manager.playStrategy(parallel.loaded.get(1));
        assertEquals("alpha charlie", names(parallel.lost));

        Caller sequential = load("sequential", null);
        // A play while paused is dropped. After starting, bravo wins, the replay of alpha is
        // ignored, and only charlie, after bravo, loses.
        sequential.manager.pausePlaying();
        sequential.manager.playStrategy(sequential.loaded.get(0));
        assertNull(sequential.won);
        sequential.manager.startPlaying();
        sequential.manager.playStrategy(sequential.loaded.get(1));
        sequential.manager.playStrategy(sequential.loaded.get(0));
        assertEquals("bravo", sequential.won.getName());
        assertEquals("charlie", names(sequential.lost));
    }
}
