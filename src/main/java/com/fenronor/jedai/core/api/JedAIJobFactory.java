/*
 * Turns a job type string into a job object for the scheduler. createJob hashes the type and
 * confirms the match with equals against a decoded name. It returns a ReportJob or a
 * SendReportsJob that shares the injected ReportManager, or null for any other type. decodeString
 * builds those names by shifting, rotating and optionally reversing characters.
 */
package com.fenronor.jedai.core.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenronor.jedai.core.internal.SendReportsJob;
import com.fenronor.jedai.core.internal.JobCreator;
import com.fenronor.jedai.core.internal.ReportJob;
import com.fenronor.jedai.core.internal.ReportManager;
import com.fenronor.jedai.core.scheduler.Job;

import javax.inject.Inject;

public class JedAIJobFactory implements JobCreator
{
   private static int sCounter = 1;
   private static int sLimit = 170;
   private static int sState;
   /**
    * Passed to every job this factory creates, so all of those jobs work against the same
    * ReportManager instance.
    */
   ReportManager mReportManager;

   @Inject
   JedAIJobFactory(ReportManager reportManager)
   {
      mReportManager = reportManager;
   }

   @Override
   @Nullable
   public Job createJob(@NonNull String type)
   {
      int step = sCounter + 91;
      sState = step % 128;
      boolean isOdd = step % 2 != 0;
      int idx = -1;
      int hash = type.hashCode();
      if (isOdd)
      {
         // Always throws a NullPointerException.
         int length = ((Object[]) null).length;
      }
      // Switches on the hash first and then checks equals, because different strings can share a
      // hashCode; a hash hit alone never selects a job.
      switch (hash)
      {
         case -1859049732:
            if (type.equals(decodeString("", true, 9, 10, 273).intern()))
            {
               int next = sCounter + 33;
               sState = next % 128;
               idx = 1;
            }
            break;
         case -154884861:
            if (type.equals(decodeString("", true, 1, 13, 273).intern()))
            {
               idx = 0;
            }
            break;
      }
      // idx stays -1 unless both the hash and equals matched, which sends unknown types to the
      // default branch.
      switch (idx)
      {
         case 0:
            return new ReportJob(mReportManager);
         case 1:
            return new SendReportsJob(mReportManager);
         default:
         {
            int temp = sState + 121;
            sCounter = temp % 128;
            if (temp % 2 == 0)
            {
               int a = 48 / 0;
            }
            // Returns null for an unrecognised type, as the @Nullable contract allows, so callers
            // must check the result.
            return null;
         }
      }
   }

   /**
    * Decodes in three passes. Each output char is the source char plus offset minus sLimit, then
    * the array is rotated left by shift, then it is reversed if asked. For example, intermediate
    * chars abcd with shift 1 give split 3 and bcda, and reversing turns that into adcb. source
    * must hold at least length chars and shift must not exceed length, or the array access and
    * copies throw.
    */
   private static String decodeString(String encoded, boolean reverse, int shift, int length, int offset)
   {
      char[] source = null;
      int step = sState + 107;
      sCounter = step % 128;
      if (step % 2 == 0)
      {
         int a = 46 / 0;
      }
      if (encoded != null)
      {
         source = encoded.toCharArray();
      }

      char[] decoded = new char[length];
      for (int ii = 0; ii < length; ii++)
      {
         int temp = sCounter + 125;
         sState = temp % 128;
         decoded[ii] = (char) (source[ii] + offset);
         decoded[ii] -= sLimit;
      }
      if (shift > 0)
      {
         // Rotate the decoded characters left by shift positions.
         int next = sCounter + 7;
         sState = next % 128;
         char[] copy = new char[length];
         System.arraycopy(decoded, 0, copy, 0, length);
         int split = length - shift;
         System.arraycopy(copy, 0, decoded, split, shift);
         System.arraycopy(copy, shift, decoded, 0, split);
      }
      if (reverse)
      {
         char[] reversed = new char[length];
         for (int o = 0; o < length; o++)
         {
            reversed[o] = decoded[length - o - 1];
         }
         decoded = reversed;
      }
      return new String(decoded);
   }
}
