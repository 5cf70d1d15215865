/*
 * Dagger members injector that fills the mJedAIApiWrapper field of JedAIApiWrapperThreadSafe from
 * a provider. It does this either through injectMembers on an instance or through the static
 * helper, and create builds the injector itself.
 */
package com.fenronor.jedai.core.api;

import com.fenronor.jedai.core.internal.StringCipher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class JedAIApiWrapperThreadSafe_MembersInjector implements MembersInjector<JedAIApiWrapperThreadSafe> {
  private final Provider<JedAIApiWrapper> mJedAIApiWrapperProvider;

  public JedAIApiWrapperThreadSafe_MembersInjector(Provider<JedAIApiWrapper> mJedAIApiWrapperProvider) {
    // Only enforced when assertions are enabled; otherwise a null provider is stored and fails on
    // first injection.
    assert mJedAIApiWrapperProvider != null;
    this.mJedAIApiWrapperProvider = mJedAIApiWrapperProvider;
  }

  public static MembersInjector<JedAIApiWrapperThreadSafe> create(Provider<JedAIApiWrapper> mJedAIApiWrapperProvider) {
    return new JedAIApiWrapperThreadSafe_MembersInjector(mJedAIApiWrapperProvider);
  }

  @Override
  public final void injectMembers(JedAIApiWrapperThreadSafe instance) {
    // A null target is rejected with NullPointerException rather than skipped.
    if (instance == null) {
      throw new NullPointerException(decodeString("").intern());
    }
    instance.mJedAIApiWrapper = dagger.internal.a.b(mJedAIApiWrapperProvider);
  }

  public static void injectMJedAIApiWrapper(
      JedAIApiWrapperThreadSafe instance, Provider<JedAIApiWrapper> mJedAIApiWrapperProvider) {
    // Same assignment as injectMembers, but without the null check on instance.
    instance.mJedAIApiWrapper = dagger.internal.a.b(mJedAIApiWrapperProvider);
  }

  private static long stringKey = -8495197554871998934L;

  // Decodes an obfuscated string constant.
  private static String decodeString(String s) {
    char[] chars = s != null ? s.toCharArray() : null;
    char[] enc = StringCipher.transform(stringKey, chars);
    // Same mask scheme as the wrapper's decoder: the first four chars mask the rest, and the
    // output drops them, but with this class's own key.
    for (int i = 4; i < enc.length; i++) {
      enc[i] ^= enc[i % 4] ^ (i - 4) * stringKey;
    }
    return new String(enc, 4, enc.length - 4);
  }
}
