/*
 * A single shared instance whose getStrategyUrl reads the system property on every call, so
 * setting or clearing the property, as the tests do between loads, takes effect at once.
 */
package com.velrilio.sdk.strategy;

/**
 * 配置: the strategy server's address comes from the system property velrilio.strategy.url.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the property is unset.
     */
    public String getStrategyUrl() {
        return System.getProperty("velrilio.strategy.url");
    }
}
