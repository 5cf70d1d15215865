/*
 * Dagger factory for JedAIScheduledReportsInventory. It stores six providers, and on each get it
 * asks each one once, in constructor-parameter order, and builds a new inventory from the results.
 * The inventory class carries @ApiScope, but this factory keeps no instance itself, so any reuse
 * of a single inventory must come from whatever wraps it.
 */
package com.fenronor.jedai.core.api;

import android.content.Context;

import com.fenronor.jedai.core.internal.AnalyticsStorage;
import com.fenronor.jedai.core.internal.ReportIdCreator;
import com.fenronor.jedai.core.internal.DeviceProperties;
import com.fenronor.jedai.core.internal.SystemTime;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JedAIScheduledReportsInventory_Factory implements Factory<JedAIScheduledReportsInventory> {
    private final Provider<Context> contextProvider;
    private final Provider<String> baseUrlProvider;
    private final Provider<AnalyticsStorage> storageProvider;
    private final Provider<SystemTime> systemTimeProvider;
    private final Provider<ReportIdCreator> reportIDCreatorProvider;
    private final Provider<DeviceProperties> devicePropertiesProvider;

    public JedAIScheduledReportsInventory_Factory(Provider<Context> contextProvider, Provider<String> baseUrlProvider, Provider<AnalyticsStorage> storageProvider, Provider<SystemTime> systemTimeProvider, Provider<ReportIdCreator> reportIDCreatorProvider, Provider<DeviceProperties> devicePropertiesProvider) {
        this.contextProvider = contextProvider;
        this.baseUrlProvider = baseUrlProvider;
        this.storageProvider = storageProvider;
        this.systemTimeProvider = systemTimeProvider;
        this.reportIDCreatorProvider = reportIDCreatorProvider;
        this.devicePropertiesProvider = devicePropertiesProvider;
    }

    @Override
    public final JedAIScheduledReportsInventory get() {
        // Returns a new inventory on every call. The base URL is read from its provider at that
        // moment, so a provider that returns different strings yields inventories with different
        // URLs.
        return new JedAIScheduledReportsInventory(this.contextProvider.get(), this.baseUrlProvider.get(), this.storageProvider.get(), this.systemTimeProvider.get(), this.reportIDCreatorProvider.get(), this.devicePropertiesProvider.get());
    }

    /**
     * Static convenience that wraps the six providers in a new factory without calling any of
     * them.
     */
    public static Factory<JedAIScheduledReportsInventory> create(Provider<Context> contextProvider, Provider<String> baseUrlProvider, Provider<AnalyticsStorage> storageProvider, Provider<SystemTime> systemTimeProvider, Provider<ReportIdCreator> reportIDCreatorProvider, Provider<DeviceProperties> devicePropertiesProvider) {
        return new JedAIScheduledReportsInventory_Factory(contextProvider, baseUrlProvider, storageProvider, systemTimeProvider, reportIDCreatorProvider, devicePropertiesProvider);
    }
}
