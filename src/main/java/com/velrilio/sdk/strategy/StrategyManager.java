/*
 * Fetches the strategy list for an ad placement from the server and splits it into non-hb entries,
 * hb entries and c2c entries. It can ask the owner for a price on one c2c entry, then merges the
 * groups into one list ordered by price. It hands that list to a player chosen by the response's
 * play mode. Control runs from load through the request listener, then optionally through the
 * main-thread price query with its 3-second timeout and priceCallback, then dispatchStrategies and
 * onStrategiesReady, and finally startPlaying. The lists, response, adRequest and priceAnswered
 * are mutable state shared by these callbacks, and the play methods do nothing until a list has
 * been dispatched.
 */
package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.network.Networking;
import com.czhj.sdk.common.network.SigmobRequestUtil;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.utils.PrefsHelper;
import com.velrilio.sdk.utils.ReportHelper;
import com.velrilio.sdk.models.ADStrategy;
import com.velrilio.sdk.point.PointEntityWind;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 策略管理
 */
public class StrategyManager {
    /**
     * Assigned only in onStrategiesReady; while it is null, startPlaying, playStrategy and
     * pausePlaying do nothing.
     */
    private StrategyLoader loader;
    private StrategyListener listener;
    private StrategyResponse response;
    private WindMillAdRequest adRequest;
    /**
     * Holds entries whose hb is not 1; after dispatchStrategies runs, it also holds the hb entries
     * that were merged into it.
     */
    List<ADStrategy> noHbStrategies = new ArrayList<>();
    /**
     * Holds entries with hb 1 and a bid_type other than 1; the priced c2c entry may replace this
     * list or join it.
     */
    List<ADStrategy> hbStrategies = new ArrayList<>();

    public StrategyManager(StrategyListener listener) {
        this.listener = listener;
    }


    /**
     * Bound to the main looper, so the price query and its timeout both run on that thread.
     * Message 1 starts a query for the strategy in obj, and message 2 fires a timeout failure for
     * the same strategy.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:   //报价请求
                    if (listener != null) {
                        // Cleared before each query so that only the first of the price answer or
                        // the timeout is handled.
                        priceAnswered = false;
                        // The timeout is armed only when a listener exists; with no listener, no
                        // price is asked for and nothing is dispatched.
                        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(2, msg.obj), 3 * 1000);
                        listener.queryPrice((ADStrategy) msg.obj, priceCallback);
                    }
                    break;
                case 2:
                    WMLogUtil.d(WMLogUtil.TAG, "--------获取ctc_price超时---------");
                    if (priceCallback != null) {
                        priceCallback.onPriceFail((ADStrategy) msg.obj, new WMAdapterError(WindMillError.ERROR_LOAD_AD_TIME_OUT.getErrorCode(),
                                WindMillError.ERROR_LOAD_AD_TIME_OUT.getMessage()));
                    }

                    break;
            }

        }

    };


    /**
     * Created only when null. It is kept after an hbEnabled response so it can be queued again,
     * and set to null after a non-hb success or any error so the next load builds a new one.
     */
    private StrategyRequest strategyRequest;


    /**
     * Clears the lists left by any earlier load before queuing the request. Failures that happen
     * before queuing (no request queue, unreachable host, any Throwable) go to the same
     * onErrorResponse with a null strategy.
     */
    public void load(final WindMillAdRequest request, int timeout) {
        this.adRequest = request;
        this.hbStrategies.clear();
        this.noHbStrategies.clear();

        // This local shadows the listener field, which is why the field is reached as
        // StrategyManager.this.listener inside these callbacks.
        StrategyRequest.Listener listener = new StrategyRequest.Listener() {
            @Override
            public void onSuccess(List<ADStrategy> strategies, StrategyResponse resp) {
                WMLogUtil.d(WMLogUtil.TAG, "onSuccess:" + resp.hbEnabled);
                response = resp;

                // On this pass nothing is dispatched. Non-null buildParams results are gathered by
                // channel id, so a later strategy with the same channel id overwrites an earlier
                // one, and the existing request is queued again carrying them.
                if (resp.hbEnabled) {
                    Map<Integer, Map<String, String>> customControlParams = new HashMap<>();

                    for (int i = 0; i < strategies.size(); i++) {
                        ADStrategy w = strategies.get(i);
                        if (StrategyManager.this.listener != null) {
                            Map<String, String> customControl = StrategyManager.this.listener.buildParams(w);
                            if (customControl != null)
                                customControlParams.put(w.getChannel_id(), customControl);
                        }
                    }

                    if(strategyRequest != null) {
                        strategyRequest.setHbParams(customControlParams);
                        Networking.getRequestQueue().add(strategyRequest);
                    }
                } else {
                    strategyRequest = null;
                    //按广告位保存缓存时长
                    if (resp.cacheTime > 0) {
                        // Stores the cache time under the placement id; a zero or negative value
                        // leaves any stored value untouched.
                        PrefsHelper.getPrefs(ClientMetadata.getInstance().getContext()).edit().putInt(request.getPlacementId(), resp.cacheTime).apply();
                    }

                    ReportHelper.report("respond_aggre_strategy", request, new ReportHelper.Callback() {
                        @Override
                        public void fill(Object o) {
                            if (o instanceof PointEntityWind) {
                                PointEntityWind ts = (PointEntityWind) o;
                                if (resp.abTestEnabled) {
                                    ts.setAb_test(String.valueOf(resp.abTestId));
                                }
                                ts.setGroup_id(resp.groupId);
                                ts.setIs_success("1");
                                ts.setLoad_id(request.getLoadId());
                            }
                        }
                    });

                    //分类存放
                    List<ADStrategy> c2cStrategies = new ArrayList<>();
                    // Example: hb 1 with bid_type 1 goes to c2cStrategies, hb 1 with bid_type 2
                    // goes to hbStrategies, and hb 0 goes to noHbStrategies. Each list keeps the
                    // response order.
                    for (int i = 0; i < strategies.size(); i++) {
                        ADStrategy w = strategies.get(i);
                        if (w.getHb() == 1) {
                            if (w.getBid_type() == 1) {
                                c2cStrategies.add(w);
                            } else {
                                hbStrategies.add(w);
                            }
                        } else {
                            noHbStrategies.add(w);
                        }

                    }

                    WMLogUtil.d(WMLogUtil.TAG, hbStrategies.size() + "---------hbStrategyList---------noHbStrategyList--------" + noHbStrategies.size());

                    // Only index 0 of c2cStrategies is priced; any further c2c entries are not
                    // used.
                    if (c2cStrategies.size() > 0) {
                        //取出第一个位置,查询渠道第一的价格
                        ADStrategy strategy = c2cStrategies.get(0);

                        // When the entry is filtered, the other two lists are still dispatched;
                        // the frequency-filter error only surfaces if the final list is empty.
                        if (!StrategyLoader.isFiltered(strategy)) {
                            timeoutHandler.sendMessage(timeoutHandler.obtainMessage(1,strategy));
                        } else {
                            ReportHelper.report("error", request, strategy, WindMillError.ERROR_AD_LOAD_FRE_FILTER.getErrorCode(), WindMillError.ERROR_AD_LOAD_FRE_FILTER.getMessage(),null);
                            dispatchStrategies(new WMAdapterError(WindMillError.ERROR_AD_LOAD_FRE_FILTER.getErrorCode(),WindMillError.ERROR_AD_LOAD_FRE_FILTER.getMessage()));
                        }

                    } else {
                        dispatchStrategies(null);
                    }

                }
            }

            @Override
            public void onErrorResponse(final ADStrategy s, final int errorCode, String msg) {
                WMLogUtil.e("StrategyRequest onErrorResponse:" + errorCode + " msg: " + msg);
                // Set to null so the next load creates a fresh request instead of queuing this one
                // again.
                strategyRequest = null;
                WindMillError error = WindMillError.ERROR_STRATEGY_REQUEST;
                error.setMessage("error_code:" + errorCode + " msg:" + msg);

                ReportHelper.report("error", request, s, errorCode, msg, new ReportHelper.Callback() {
                    @Override
                    public void fill(Object o) {
                        if (o instanceof PointEntityWind) {
                            PointEntityWind tp = (PointEntityWind) o;
                            tp.setIs_success("0");
                            tp.setIs_out_sdk("0");
                        }

                    }
                });
                if (StrategyManager.this.listener != null) {
                    StrategyManager.this.listener.onError(error, request.getPlacementId());
                }
            }
        };
        try {
            if (Networking.getRequestQueue() == null) {
                // The strategy is null here, so the error report carries no strategy.
                listener.onErrorResponse(null, WindMillError.ERROR_NETWORK.getErrorCode(), "RequestQueue is null");
                return;
            }

            URL url = new URL(ConfigManager.getInstance().getStrategyUrl());
            if (!SigmobRequestUtil.isConnection(url.getHost())) {
                listener.onErrorResponse(null, WindMillError.ERROR_NETWORK.getErrorCode(), "can't connection server");
                return;
            }
            // Reuses a request left over from an hbEnabled pass, if there is one.
            createStrategyRequest(request, listener);
            Networking.getRequestQueue().add(strategyRequest);

        } catch (Throwable e) {
            listener.onErrorResponse(null, WindMillError.ERROR_STRATEGY_REQUEST.getErrorCode(), e.getMessage());
        }


    }

    private void createStrategyRequest(WindMillAdRequest request, StrategyRequest.Listener listener) {
        if (strategyRequest == null) {
            strategyRequest = new StrategyRequest(ConfigManager.getInstance().getStrategyUrl(), request, listener);
        }

    }


    /** Set by the first answer to the current price query or by its timeout; later ones are ignored. */
    private boolean priceAnswered;

    private PriceCallback priceCallback = new PriceCallback() {
        @Override
        public void onPriceSuccess(final ADStrategy strategy, int price) {
            // Ignores a late answer that arrives after the timeout or after an earlier answer.
            if (priceAnswered) return;
            priceAnswered = true;
            WMLogUtil.d(WMLogUtil.TAG, strategy.getName() + "--------PriceSuccess---------" + price + ":" + strategy.getPrice());
            // Cancels the pending 3-second timeout message for this query.
            timeoutHandler.removeMessages(2);
            // The price is written to both fields, so addBidStrategy and findInsertIndex, which
            // read getPrice, compare it directly.
            strategy.setEcpm(price);
            strategy.setPrice(price);

            if (adRequest != null) {
                ReportHelper.report("bid_c2c", adRequest, strategy, new ReportHelper.Callback() {
                    @Override
                    public void fill(Object o) {
                        if (o instanceof PointEntityWind) {
                            PointEntityWind ts = (PointEntityWind) o;
                            ts.setLoad_id(adRequest.getLoadId());
                            ts.setHb_response("1");
                            if (strategy.getHbResponse() != null)
                                ts.setHb_id(strategy.getHbResponse().getHb_id());
                        }
                    }
                });
            }
            // With no other hb entries, the c2c entry becomes the only bid entry and is dispatched
            // unchallenged.
            if (hbStrategies.size() > 0) {
                addBidStrategy(strategy, price);
            } else {
                hbStrategies.add(strategy);
                dispatchStrategies(null);
            }

        }

        @Override
        public void onPriceFail(final ADStrategy strategy, WMAdapterError error) {
            if (priceAnswered) return;
            priceAnswered = true;
            WMLogUtil.d(WMLogUtil.TAG, "--------PriceFail---------" + strategy);
            timeoutHandler.removeMessages(2);

            if (adRequest != null) {
                ReportHelper.report("bid_c2c", adRequest, strategy, new ReportHelper.Callback() {
                    @Override
                    public void fill(Object o) {
                        if (o instanceof PointEntityWind) {
                            PointEntityWind ts = (PointEntityWind) o;
                            ts.setLoad_id(adRequest.getLoadId());
                            ts.setHb_response("0");
                        }
                    }
                });
            }

            // Tells the owner the strategy's own existing ecpm, because no new price arrived.
            if (StrategyManager.this.listener != null && strategy != null) {
                StrategyManager.this.listener.onPriceReady(strategy, strategy.getEcpm());
            }

            if (hbStrategies.size() > 0) {
                // The error only matters if the merged list turns out empty, in which case it
                // becomes ERROR_AD_NO_FILL.
                dispatchStrategies(error);
            } else {
                // Skips merging; an empty noHbStrategies here ends in onError with
                // ERROR_AD_NO_FILL.
                onStrategiesReady(noHbStrategies, error);
            }

        }
    };

    /**
     * The caller guarantees hbStrategies is non-empty, and only index 0 is compared. Example with
     * a top price of 500: a price of 600 reports every current entry as lost and leaves just the
     * c2c entry; 400 reports the c2c entry as lost and passes the top ecpm to onPriceReady; 500
     * takes the tie branch.
     */
    private void addBidStrategy(ADStrategy strategy, int price) {
        if (hbStrategies != null) {
            ADStrategy topStrategy = hbStrategies.get(0);
            if (price > topStrategy.getPrice()) {
                for (int i = 0; i < hbStrategies.size(); i++) {
                    ADStrategy s = hbStrategies.get(i);
                    reportLose(s);
                }
                hbStrategies.clear();
                hbStrategies.add(strategy);
            } else if (price < topStrategy.getPrice()) {
                reportLose(strategy);
                if (listener != null) {
                    listener.onPriceReady(strategy, topStrategy.getEcpm());
                }
            } else {
                // On a tie, a top entry with channel id 9 keeps index 0 and only the entries after
                // it are shuffled together with the new one.
                if(topStrategy.getChannel_id() == 9){
                    //起始位置固定,只针对同价
                    if (hbStrategies.size() > 1) {
                        List<ADStrategy> temp = new ArrayList<>();
                        temp.addAll(hbStrategies.subList(1,hbStrategies.size()));
                        temp.add(strategy);
                        Collections.shuffle(temp);
                        // The field now refers to a subList view of the previous list, and addAll
                        // writes through that view.
                        hbStrategies = hbStrategies.subList(0,1);
                        hbStrategies.addAll(temp);
                    }else{
                        hbStrategies.add(strategy);
                    }
                }else{
                    // On a tie with any other channel id, the whole list, top entry included, is
                    // shuffled.
                    hbStrategies.add(strategy);
                    Collections.shuffle(hbStrategies);
                }
            }

            //返回
            dispatchStrategies(null);
        }
    }


    /**
     * Does nothing when there is no adRequest. After the lose URL is passed to HbReporter it is
     * blanked, so a second lose report for the same strategy passes an empty URL.
     */
    private void reportLose(final ADStrategy strategy) {
        if (adRequest != null) {
            ReportHelper.report("lose", adRequest, strategy, new ReportHelper.Callback() {
                @Override
                public void fill(Object o) {
                    if (o instanceof PointEntityWind) {
                        PointEntityWind p = (PointEntityWind) o;
                        p.setSub_category("low_price");
                        p.setLoad_id(adRequest.getLoadId());
                        if (strategy.getHbResponse() != null)
                            p.setHb_id(strategy.getHbResponse().getHb_id());
                    }

                }
            });
            if (strategy.getHbResponse() != null) {
                HbReporter.report(strategy.getHbResponse().getLose_url(), "lose", strategy, adRequest);
                strategy.getHbResponse().setLose_url("");
            }
        }


    }


    /**
     * The whole hb block is inserted together at the position found for its first entry. When
     * noHbStrategies is empty, the hb list is dispatched on its own.
     */
    private void dispatchStrategies(WMAdapterError error) {
        if (noHbStrategies.size() > 0) {
            //竞价结果取第一位
            if (hbStrategies.size() > 0) {
                ADStrategy strategy = hbStrategies.get(0);
                int index = findInsertIndex(strategy, noHbStrategies);
                noHbStrategies.addAll(index, hbStrategies);
            }
            onStrategiesReady(noHbStrategies, error);
        } else {
            onStrategiesReady(hbStrategies, error);
        }
    }


    /**
     * Expects the list in descending price order and returns the index just after the last entry
     * priced above the strategy. For prices [900, 500, 100]: 500 gives 1, 50 gives 3, and 1000
     * matches nothing and gives 0.
     */
    int findInsertIndex(ADStrategy strategy, List<ADStrategy> strategyList) {
        int insertIndex = 0;
        for (int i = 0; i < strategyList.size(); i++) {
            ADStrategy adStrategy = strategyList.get(i);

            if (i != strategyList.size() - 1) {
                ADStrategy nextAdStrategy = strategyList.get(i + 1);
                if (strategy.getPrice() < adStrategy.getPrice() && strategy.getPrice() >= nextAdStrategy.getPrice()) {
                    insertIndex = i + 1;
                    break;
                }
            } else {
                //最后一位
                if (strategy.getPrice() < adStrategy.getPrice()) {
                    insertIndex = i + 1;
                    break;
                }
            }
        }
        return insertIndex;
    }

    /**
     * 策略加载完成时回调
     */
    private void onStrategiesReady(List<ADStrategy> strategies, WMAdapterError error) {
        // An empty or null list ends here without creating a player.
        if (strategies == null || strategies.size() <= 0) {
            if (listener != null) {
                WindMillError errorType;
                // A passed error becomes ERROR_AD_NO_FILL carrying that error's text; otherwise
                // the result is ERROR_NULL_STRATEGY with its fixed message. This path reads
                // adRequest for the placement id.
                if (error != null) {
                    errorType = WindMillError.ERROR_AD_NO_FILL;
                    errorType.setMessage(error.toString());
                } else {
                    errorType = WindMillError.ERROR_NULL_STRATEGY;
                    errorType.setMessage("瀑布流中仅配置了竞价广告源,且无渠道响应竞价请求");
                }
                listener.onError(errorType, adRequest.getPlacementId());
            }
            return;
        }

        //通知策略加载完成
        for (int i = 0; i < strategies.size(); i++) {
            ADStrategy w = strategies.get(i);
            // playIndex records each entry's final position in the merged list.
            w.setPlayIndex(i);
        }

        if (listener != null) {
            listener.onStrategiesLoaded(strategies, response);
        }
        // A playMode other than 0, 1 or 2 leaves loader as it was from any earlier dispatch, and
        // startPlaying then starts that player or does nothing.
        switch (response.playMode) {
            case 0:
                //瀑布流方式
                loader = new WaterfallPlayer(listener, strategies, response.playConfig);
                break;
            case 1:
                //并行方式
                loader = new ParallelPlayer(listener, strategies, response.playConfig);
                break;
            case 2:
                //顺序方式
                loader = new SequentialPlayer(listener, strategies);
                break;
            default:
                break;

        }
        startPlaying();
    }

    /**
     * Callbacks the owner implements. queryPrice must answer through the given PriceCallback
     * within 3 seconds, and buildParams supplies the per-channel params sent on the hbEnabled
     * pass.
     */
    public interface StrategyListener {
        /**
         * 策略加载完成时回调
         */
        void onStrategiesLoaded(List<ADStrategy> strategies, StrategyResponse policy);

        void onWin(ADStrategy strategy);

        void onLose(ADStrategy strategy);

        void onPriceReady(ADStrategy strategy, int price);

        void queryPrice(ADStrategy strategy, PriceCallback callback);

        /**
         * 策略加载出现错误时回调
         */
        void onError(WindMillError error, String placementId);

        Map<String, String> buildParams(ADStrategy strategy);

    }

    /**
     * Only the first call for each price query has any effect, whether it comes from the owner or
     * from the timeout.
     */
    public interface PriceCallback {
        void onPriceSuccess(ADStrategy strategy, int price);

        void onPriceFail(ADStrategy strategy, WMAdapterError error);
    }


    public void startPlaying() {
        if (loader != null) {
            loader.start();
        }
    }

    /**
     * Forwards to the current player; does nothing before onStrategiesReady has created one.
     */
    public void playStrategy(ADStrategy strategy) {
        if (loader != null) {
            loader.play(strategy);
        }
    }


    public void pausePlaying() {
        if (loader != null)
            loader.pause();
    }


}
