/*
 * Dagger factory that builds the ReportInventory binding by taking a
 * JedAIScheduledReportsInventory from its provider and passing it through
 * ApiModule.provideReportInventory. The constructor, reached through create, holds the module and
 * provider, and each get call repeats the lookup, leaving caching to the scoped component.
 */
package com.fenronor.jedai.core.api;

import com.fenronor.jedai.core.internal.ReportInventory;
import com.fenronor.jedai.core.internal.StringDecoder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApiModule_ProvideReportInventoryFactory implements Factory {
    private static long decodeKey = -7876057920437981275L;
    private static final boolean assertionsDisabled =
            !ApiModule_ProvideReportInventoryFactory.class.desiredAssertionStatus();
    private final ApiModule module;

    private final Provider<JedAIScheduledReportsInventory> reportInventoryProvider;

    public ApiModule_ProvideReportInventoryFactory(
            ApiModule module,
            Provider<JedAIScheduledReportsInventory> reportInventoryProvider) {
        // These null checks run only when assertions are enabled for this class; otherwise nulls
        // are stored unchecked.
        if (!assertionsDisabled && module == null) {
            throw new AssertionError();
        }
        this.module = module;
        if (!assertionsDisabled && reportInventoryProvider == null) {
            throw new AssertionError();
        }
        this.reportInventoryProvider = reportInventoryProvider;
    }

    @Override
    public final Object get() {
        {
            return getReportInventory();
        }
    }

    public final ReportInventory getReportInventory() {
        // A null result from the module throws NullPointerException, with the message built by
        // decodeString.
        return Preconditions.checkNotNull(
                module.provideReportInventory(reportInventoryProvider.get()), decodeString("").intern());
    }

    public static Factory<ReportInventory> create(
            ApiModule module,
            Provider<JedAIScheduledReportsInventory> reportInventoryProvider) {
        return new ApiModule_ProvideReportInventoryFactory(module, reportInventoryProvider);
    }

    // Decodes an obfuscated string constant; the first four chars are a prefix that is dropped.
    private static String decodeString(String value) {
        final char[] string = StringDecoder.decode(decodeKey, value != null ? value.toCharArray() : null);
        char m;

        // Positions 0 to 3 are never rewritten, so each later char is XORed with a fixed one of
        // them (i % 4) and with (i - 4) * decodeKey cut to 16 bits.
        for (int i = 4; i < string.length; i++) {
            m = (char) ((string[i % 4] ^ string[i]) ^ (i - 4) * decodeKey);

            string[i] = m;
        }

        return new String(string, 4, string.length - 4);
    }
}
