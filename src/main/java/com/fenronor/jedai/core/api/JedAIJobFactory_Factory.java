/*
 * Dagger factory for JedAIJobFactory: get builds a new instance from the ReportManager provider's
 * current value on every call.
 */
package com.fenronor.jedai.core.api;

import com.fenronor.jedai.core.internal.ReportManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JedAIJobFactory_Factory implements Factory<JedAIJobFactory> {
    private final Provider<ReportManager> reportManagerProvider;

    public JedAIJobFactory_Factory(Provider<ReportManager> reportManagerProvider) {
        this.reportManagerProvider = reportManagerProvider;
    }

    @Override
    public final JedAIJobFactory get() {
        return new JedAIJobFactory(this.reportManagerProvider.get());
    }

    public static Factory<JedAIJobFactory> create(Provider<ReportManager> reportManagerProvider) {
        return new JedAIJobFactory_Factory(reportManagerProvider);
    }

    /**
     * Lets code that already holds a ReportManager build the job factory without a provider. This
     * works because the constructor is package-private and this class shares its package.
     */
    public static JedAIJobFactory newJedAIJobFactory(ReportManager reportManager) {
        return new JedAIJobFactory(reportManager);
    }
}
