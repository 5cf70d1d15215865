/*
 * Supplies report objects by name for the reporting code. get recognises one key, checked by hash
 * and then by equals against a string built by decodeText. It answers that key with a fresh
 * ScheduledReport wired with the injected context, base URL, storage, clock, ID creator and device
 * properties, and any other key yields null. The static initializer makes sure a shared LogManager
 * exists before taking a logger from it.
 */
package com.fenronor.jedai.core.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fenronor.jedai.core.internal.AnalyticsStorage;
import com.fenronor.jedai.core.internal.Logger;
import com.fenronor.jedai.core.internal.ReportInventory;
import com.fenronor.jedai.core.internal.ReportScheduler;
import com.fenronor.jedai.core.internal.ScheduledReport;
import com.fenronor.jedai.core.internal.ReportIdCreator;
import com.fenronor.jedai.core.internal.DeviceProperties;
import com.fenronor.jedai.core.internal.LogManager;
import com.fenronor.jedai.core.internal.SystemTime;
import com.fenronor.jedai.core.internal.Report;

import javax.inject.Inject;
import javax.inject.Named;

@ApiScope
public class JedAIScheduledReportsInventory implements ReportInventory
{
   private static int sCounter = 1;
   private static long sKey = -8100792601565640879L;
   private static final Logger sLogger;
   private static char[] mEventKey = {};
   private static int sIndex = 0;

   /**
    * Injected once and handed unchanged to every ScheduledReport that get creates, so all reports
    * share these instances.
    */
   private final Context mContext;
   private final String mBaseUrl;
   private final AnalyticsStorage mAnalyticsStorage;
   private final SystemTime mSystemTime;
   private final ReportIdCreator mReportIDCreator;
   private final DeviceProperties mDeviceProperties;

   @Inject
   public JedAIScheduledReportsInventory(Context context, @Named("BaseUrl") String baseUrl,
         AnalyticsStorage analyticsStorage, SystemTime systemTime,
         ReportIdCreator reportIDCreator, DeviceProperties deviceProperties)
   {
      mContext = context;
      mBaseUrl = baseUrl;
      mAnalyticsStorage = analyticsStorage;
      mSystemTime = systemTime;
      mReportIDCreator = reportIDCreator;
      mDeviceProperties = deviceProperties;
   }

   @Override
   public Report get(@NonNull String key)
   {
      int e = sIndex + 11;
      sCounter = e % 128;
      decodeText(21, 0, '\0').intern();

      int switcher = -1;
      // A hash match alone is not enough: equals must also succeed, since unrelated keys can share
      // a hashCode.
      switch (key.hashCode())
      {
         case 79141744:
            if (key.equals(decodeText(22, 21, '\0').intern()))
            {
               int h = sCounter + 13;
               sIndex = h % 128;
               switcher = 0;
            }
            break;
      }

      // A new ScheduledReport is built on each matching call; nothing is cached here.
      if (switcher == 0)
         return new ScheduledReport(mContext, mBaseUrl,
               mAnalyticsStorage, mSystemTime, mReportIDCreator, mDeviceProperties);
      decodeText(27, 43, '\ubb41').intern();
      // Unknown keys give null rather than an exception, so callers must check the result.
      return null;
   }

   /**
    * Each output char is mEventKey[offset + cc] XORed with cc times sKey and with mask, cut to its
    * low 16 bits by the char cast. offset + length must not exceed mEventKey.length, or the read
    * throws.
    */
   private static String decodeText(int length, int offset, char mask)
   {
      int step = sCounter + 83;
      sIndex = step % 128;
      char[] chars = new char[length];
      for (int cc = 0; cc < length; cc++)
      {
         chars[cc] = (char) (int) (mEventKey[offset + cc] ^ cc * sKey ^ mask);
      }
      String s = new String(chars);
      int next = sCounter + 17;
      sIndex = next % 128;
      return s;

   }

   static
   {

      final String n = ReportScheduler.class.getName();
      // Creates the shared LogManager only when none exists yet, so an instance made elsewhere is
      // reused.
      if (LogManager.sInstance == null)
      {
         LogManager.sInstance = new LogManager();
         int l = sCounter + 81;
         sIndex = l % 128;
      }
      // The logger is requested under ReportScheduler's class name rather than this class's name.
      sLogger = LogManager.sInstance.getLogger(n);
      int rr = sCounter + 49;
      sIndex = rr % 128;
      if (rr % 2 != 0)
      {
         int a = 85 / 0;
      }
   }
}
