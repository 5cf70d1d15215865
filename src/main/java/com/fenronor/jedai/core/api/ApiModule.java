/*
 * Dagger module binding ReportInventory to the injected JedAIScheduledReportsInventory, cached
 * once per ApiScope component.
 */
package com.fenronor.jedai.core.api;

import com.fenronor.jedai.core.internal.ReportInventory;

import dagger.Provides;

@dagger.Module
public class ApiModule {

    @Provides
    @ApiScope
    public ReportInventory provideReportInventory(JedAIScheduledReportsInventory reportInventory) {
        return reportInventory;
    }
}
