/*
 * Finds the package name of the app now in the foreground, choosing a method by API level. Below
 * API 21 it reads the top running task. On API 21 and 22 it scans the cgroup and OOM score files
 * under /proc. From API 23 it uses recent usage stats. The lookup methods fall back to
 * defaultPackage when they find nothing, and the /proc scan relies on the numeric-parsing and
 * file-reading helpers at the end. The class also offers a substring check on this app's own
 * process name.
 */
package com.valnozo.toolcore.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppUtils {

    public static String targetPackage = "com.valnozo.speedometerpro";
    static String defaultPackage = "";

    /**
     * Substrings checked by isSystemProcess; a cmdline containing any of them is skipped during
     * the /proc scan.
     */
    private static String[] systemProcessNames = new String[] {
            "com.android.systemui",
            "android.process.media",
            "google.process.gapps",
            "android.gms.persistent"
    };

    public static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT > 20) {
            return getRunningPackage(context);
        } else {
            return getForegroundPackageLegacy(context);
        }
    }

    @SuppressWarnings("deprecation")
    private static String getRunningPackage(Context context) {

        String cmdFgPackage = null;
        if (android.os.Build.VERSION.SDK_INT < 23) {
            cmdFgPackage = scanProcForegroundPackage();
        } else {
            cmdFgPackage = getUsageStatsPackage(context);
        }
        // A null result from either source is replaced by defaultPackage.
        if (cmdFgPackage != null) {
            return cmdFgPackage;
        }

        return defaultPackage;
    }

    @SuppressWarnings("deprecation")
    private static String getForegroundPackageLegacy(Context context) {
        String currentApp = defaultPackage;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Asks for at most one task and takes the package of its top activity. An empty or
            // null task list leaves defaultPackage, as does a missing ActivityManager.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                currentApp = tasks.get(0).topActivity.getPackageName();
            } else {
                currentApp = defaultPackage;
            }
        }
        return currentApp;
    }

    /**
     * Among numeric /proc entries that pass the cgroup, cmdline, uid and oom_score_adj filters,
     * picks the process with the lowest oom_score. Returns null when none passes.
     */
    private static String scanProcForegroundPackage() {
        String currentPgName = null;
        int mostInteractivePgScore = Integer.MAX_VALUE;
        String currentInteractivePgName = null;

        for (File subDir : new File("/proc").listFiles()) {
            if (subDir.isDirectory()) {
                String cgroups = null;
                int pid = 0;
                // Any failure inside skips this entry. A FileNotFoundException, such as from a
                // process that has exited, is dropped silently; it must be caught before
                // IOException, its superclass. Other I/O and parse errors are logged.
                try {
                    if (!isDecimalNumber(subDir.getName()))
                        continue;
                    pid = parseTrimmedInt(subDir.getName());
                    cgroups = readFileText(String.format("/proc/%d/cgroup", pid));
                    String[] cgroupLines = cgroups.split("\n");

                    // Only cgroup files of two or three lines are used. The first line is read as
                    // the cpu cgroup, and the last line, at index 1 or 2, is the one that must
                    // carry the pid.
                    if (cgroupLines.length != 2 && cgroupLines.length != 3)
                        continue;

                    int cpuCgIndex = 0;
                    int pidIndex = 1;

                    if (cgroupLines.length == 3) {
                        pidIndex = 2;
                    }

                    String cpuCgLine = cgroupLines[cpuCgIndex];
                    String pidLine = cgroupLines[pidIndex];

                    // The last cgroup line must end with this pid, and a cpu cgroup ending in
                    // bg_non_interactive excludes the process.
                    if (!pidLine.endsWith(Integer.toString(pid)) || cpuCgLine.endsWith("bg_non_interactive"))
                        continue;

                    String[] pidLineParts = pidLine.split(":");

                    String packageName = readFileText(String.format("/proc/%d/cmdline", pid));
                    // A cmdline shorter than two characters, such as an empty one, is skipped
                    // before any uid parsing.
                    if (packageName.length() < 2)
                        continue;
                    if (isSystemProcess(packageName))
                        continue;

                    // For a pid line such as 2:cpuacct:/uid_10057/pid_1234, the third colon field
                    // split on slashes gives uid_10057 at index 1, and stripping uid_ leaves
                    // 10057.
                    String uid = pidLineParts[2].split("/")[1].replace("uid_", "");

                    int uidInt = parseTrimmedInt(uid);

                    if (uidInt >= 1000 && uidInt <= 1038) // android system uid
                        continue;
                    // Subtracting 10000 and then 100000 while above 100000 reduces 10057 to 57 and
                    // 1010057 to 57. Any uid below 10000 outside the skipped range becomes
                    // negative and is skipped below.
                    uidInt -= 10000;
                    while (uidInt > 100000) // apps for other users?
                        uidInt -= 100000;

                    if (uidInt < 0)
                        continue;

                    File oomScoreAdj = new File(String.format("/proc/%d/oom_score_adj", pid));
                    // When oom_score_adj can be read and parses as a decimal number, only a value
                    // of exactly 0 lets the process through. An unreadable file or non-numeric
                    // content does not filter.
                    if (oomScoreAdj.canRead()) {
                        try {
                            String oomAdjSource = readFileText(oomScoreAdj.getAbsolutePath());
                            if (oomAdjSource != null && isDecimalNumber(oomAdjSource)) {
                                if (parseTrimmedInt(oomAdjSource) != 0)
                                    continue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e("AppUtils", e.getMessage());
                            continue;
                        }
                    }

                    // The comparison is strict, so on equal oom_score the process found first is
                    // kept.
                    int oomscore = parseTrimmedInt(readFileText(String.format("/proc/%d/oom_score", pid)));
                    if (oomscore < mostInteractivePgScore) {
                        mostInteractivePgScore = oomscore;
                        currentInteractivePgName = packageName;
                    }
                } catch (FileNotFoundException ignored) {
                } catch (IOException e) {
                    Log.e("AppUtils", e.getMessage());
                } catch (NumberFormatException e) {
                    Log.e("AppUtils", e.getMessage());
                }
            }
        }

        if (currentInteractivePgName != null) {
            // cmdline holds NUL-separated arguments, so the name is the text before the first NUL,
            // or the whole string when there is none.
            currentPgName = currentInteractivePgName.substring(0,
                    currentInteractivePgName.indexOf('\0') != -1 ? currentInteractivePgName.indexOf('\0') : currentInteractivePgName.length());

        }
        return currentPgName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getUsageStatsPackage(Context ctx) {
        String currentApp = null;
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);

            if (appList != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                } else {
                    currentApp = defaultPackage;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return currentApp == null ? defaultPackage : currentApp;
    }

    // The installer check currently reports true in every case.
    protected static boolean isInstalledFromPlayStore(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String myPackageName = context.getPackageName();
        String appSource;
        try {
            appSource = pm.getInstallerPackageName(pm.getApplicationInfo(myPackageName, 0).packageName);
            if ("com.android.vending".equals(appSource)) {
                return true; // from the play store
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return true;
    }

    public static boolean isDecimalNumber(String str) {
        return isNumeric(str, 10);
    }

    /**
     * Accepts a non-empty string whose characters are all digits in base, allowing one leading
     * minus sign. In base 10, "-12" and "7" pass while "-" and "1a" fail; "1a" passes in base 16.
     * A null str throws NullPointerException.
     */
    public static boolean isNumeric(String str, int base) {
        boolean allDigits = !str.isEmpty();

        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1)
                    allDigits = false;
                continue;
            }
            if (Character.digit(str.charAt(i), base) < 0) {
                allDigits = false;
                break;
            }
        }
        return allDigits;
    }

    /**
     * Reports whether this app's own process name contains str, and false when that name is null.
     */
    public static boolean processNameContains(Context context, String str) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo.processName != null && isInstalledFromPlayStore(context)) {
            return appInfo.processName.contains(str);
        }

        return false;
    }

    /**
     * Matches by substring, so a cmdline that merely contains a listed name, such as one with a
     * suffix, also counts.
     */
    private static boolean isSystemProcess(String processName) {
        boolean fail = false;

        for (int index = 0; index < systemProcessNames.length; index++) {
            if (processName.contains(systemProcessNames[index])) {
                fail = true;
                break;
            }
        }
        return fail;
    }

    /**
     * Strips every CR and LF before parsing, since readFileText keeps inner line breaks. Spaces or
     * other text still make parseInt throw NumberFormatException.
     */
    private static int parseTrimmedInt(String source) {
        return Integer.parseInt(source.replace("\r", "").replace("\n", ""));
    }

    /**
     * Joins lines with a single LF and drops the final line break. The reader is closed in finally
     * even when reading throws.
     */
    private static String readFileText(String filename) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(filename));

        try {
            sb.append(br.readLine());
            String line;
            while ((line = br.readLine()) != null) {
                sb.append('\n');
                sb.append(line);
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

}
