/*
 * Keeps one process-wide Looper in a static field; getJedAILooper returns null until initLooper
 * sets it, and each later call replaces it.
 */
package com.fenronor.jedai.core.api;

import android.os.Looper;
import android.support.annotation.VisibleForTesting;

public class JedAILooper {
  private static Looper sLooper;

  public static Looper getJedAILooper() {
    return sLooper;
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public static void initLooper(Looper looper) {
    sLooper = looper;
  }
}
