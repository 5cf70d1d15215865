/*
 * Builds JedAIApiWrapper instances for Dagger from eighteen dependency providers. The constructor
 * and create only store the providers, so nothing is resolved until get is called. Each get call
 * then asks every provider for a value and passes the results straight into a new JedAIApiWrapper.
 * Whether those dependencies are shared between wrappers depends on the providers handed in, not
 * on this class.
 */
package com.fenronor.jedai.core.api;

import android.content.Context;

import com.fenronor.jedai.common.DevTools;
import com.fenronor.jedai.core.internal.AnalyticsStorage;
import com.fenronor.jedai.core.internal.GlobalSettings;
import com.fenronor.jedai.core.internal.VisitHistory;
import com.fenronor.jedai.core.internal.VisitManager;
import com.fenronor.jedai.core.internal.LocationHistory;
import com.fenronor.jedai.core.internal.PoiManager;
import com.fenronor.jedai.core.internal.EventManager;
import com.fenronor.jedai.core.internal.Scheduler;
import com.fenronor.jedai.core.internal.WatchdogManager;
import com.fenronor.jedai.core.internal.JedAITimer;
import com.fenronor.jedai.core.internal.DeviceProperties;
import com.fenronor.jedai.core.internal.CrashHandler;
import com.fenronor.jedai.core.internal.SystemTime;
import com.fenronor.jedai.core.internal.ReportManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The only state is the final provider fields, so one factory can be asked for wrappers any number
 * of times.
 */
public final class JedAIApiWrapper_Factory implements Factory<JedAIApiWrapper> {
    /**
     * Each field keeps its provider exactly as passed in. None is checked for null here, so a null
     * provider fails only later, with a NullPointerException when get dereferences it.
     */
    private final Provider<Context> contextProvider;
    private final Provider<JedAITimer> jedAITimerProvider;
    private final Provider<WatchdogManager> watchdogManagerProvider;
    private final Provider<GlobalSettings> globalSettingsProvider;
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<JedAIJobFactory> jobFactoryProvider;
    private final Provider<ReportManager> reportManagerProvider;
    private final Provider<JedAIScheduledReportsInventory> reportInventoryProvider;
    private final Provider<DeviceProperties> devicePropertiesProvider;
    private final Provider<AnalyticsStorage> analyticsStorageProvider;
    private final Provider<CrashHandler> crashHandlerProvider;
    private final Provider<PoiManager> poiManagerProvider;
    private final Provider<VisitManager> visitManagerProvider;
    private final Provider<VisitHistory> visitHistoryProvider;
    private final Provider<EventManager> eventManagerProvider;
    private final Provider<SystemTime> systemTimeProvider;
    private final Provider<DevTools> devToolsProvider;
    private final Provider<LocationHistory> locationHistoryProvider;

    /**
     * Stores the providers without calling any of them, so constructing the factory creates no
     * dependency; all of that work is left to get.
     */
    public JedAIApiWrapper_Factory(Provider<Context> contextProvider, Provider<JedAITimer> jedAITimerProvider, Provider<WatchdogManager> watchdogManagerProvider, Provider<GlobalSettings> globalSettingsProvider, Provider<Scheduler> schedulerProvider, Provider<JedAIJobFactory> jobFactoryProvider, Provider<ReportManager> reportManagerProvider, Provider<JedAIScheduledReportsInventory> reportInventoryProvider, Provider<DeviceProperties> devicePropertiesProvider, Provider<AnalyticsStorage> analyticsStorageProvider, Provider<CrashHandler> crashHandlerProvider, Provider<PoiManager> poiManagerProvider, Provider<VisitManager> visitManagerProvider, Provider<VisitHistory> visitHistoryProvider, Provider<EventManager> eventManagerProvider, Provider<SystemTime> systemTimeProvider, Provider<DevTools> devToolsProvider, Provider<LocationHistory> locationHistoryProvider) {
        this.contextProvider = contextProvider;
        this.jedAITimerProvider = jedAITimerProvider;
        this.watchdogManagerProvider = watchdogManagerProvider;
        this.globalSettingsProvider = globalSettingsProvider;
        this.schedulerProvider = schedulerProvider;
        this.jobFactoryProvider = jobFactoryProvider;
        this.reportManagerProvider = reportManagerProvider;
        this.reportInventoryProvider = reportInventoryProvider;
        this.devicePropertiesProvider = devicePropertiesProvider;
        this.analyticsStorageProvider = analyticsStorageProvider;
        this.crashHandlerProvider = crashHandlerProvider;
        this.poiManagerProvider = poiManagerProvider;
        this.visitManagerProvider = visitManagerProvider;
        this.visitHistoryProvider = visitHistoryProvider;
        this.eventManagerProvider = eventManagerProvider;
        this.systemTimeProvider = systemTimeProvider;
        this.devToolsProvider = devToolsProvider;
        this.locationHistoryProvider = locationHistoryProvider;
    }

    @Override
    public final JedAIApiWrapper get() {
        // Builds a fresh JedAIApiWrapper on every call. Java evaluates the arguments left to
        // right, contextProvider first and locationHistoryProvider last, so any side effect of
        // creating one dependency happens before the next is requested. The argument order here
        // must stay aligned with the parameter order of the JedAIApiWrapper constructor.
        return new JedAIApiWrapper(this.contextProvider.get(), this.jedAITimerProvider.get(), this.watchdogManagerProvider.get(), this.globalSettingsProvider.get(), this.schedulerProvider.get(), this.jobFactoryProvider.get(), this.reportManagerProvider.get(), this.reportInventoryProvider.get(), this.devicePropertiesProvider.get(), this.analyticsStorageProvider.get(), this.crashHandlerProvider.get(), this.poiManagerProvider.get(), this.visitManagerProvider.get(), this.visitHistoryProvider.get(), this.eventManagerProvider.get(), this.systemTimeProvider.get(), this.devToolsProvider.get(), this.locationHistoryProvider.get());
    }

    /**
     * Static entry point that wraps the given providers in a new factory without calling or
     * checking any of them. It returns the factory typed as Factory<JedAIApiWrapper>, so callers
     * depend only on the Dagger interface.
     */
    public static Factory<JedAIApiWrapper> create(Provider<Context> contextProvider, Provider<JedAITimer> jedAITimerProvider, Provider<WatchdogManager> watchdogManagerProvider, Provider<GlobalSettings> globalSettingsProvider, Provider<Scheduler> schedulerProvider, Provider<JedAIJobFactory> jobFactoryProvider, Provider<ReportManager> reportManagerProvider, Provider<JedAIScheduledReportsInventory> reportInventoryProvider, Provider<DeviceProperties> devicePropertiesProvider, Provider<AnalyticsStorage> analyticsStorageProvider, Provider<CrashHandler> crashHandlerProvider, Provider<PoiManager> poiManagerProvider, Provider<VisitManager> visitManagerProvider, Provider<VisitHistory> visitHistoryProvider, Provider<EventManager> eventManagerProvider, Provider<SystemTime> systemTimeProvider, Provider<DevTools> devToolsProvider, Provider<LocationHistory> locationHistoryProvider) {
        return new JedAIApiWrapper_Factory(contextProvider, jedAITimerProvider, watchdogManagerProvider, globalSettingsProvider, schedulerProvider, jobFactoryProvider, reportManagerProvider, reportInventoryProvider, devicePropertiesProvider, analyticsStorageProvider, crashHandlerProvider, poiManagerProvider, visitManagerProvider, visitHistoryProvider, eventManagerProvider, systemTimeProvider, devToolsProvider, locationHistoryProvider);
    }
}
