/*
 * Logs memory figures: native heap used and size, Java heap used, size and maximum, and the
 * system-wide available memory, low-memory flag and threshold. With full set, it also logs private
 * dirty, PSS and shared dirty totals for each running process the ActivityManager reports, in
 * ascending pid order. Every size is formatted with SI units.
 */
package com.almevel.m4dplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class MemoryChecker {

    private static String formatBytesSi(long bytes) {
        return formatBytes(bytes, true/* si */);
    }

    /**
     * Picks the largest unit power that fits. With si, 1,500,000 bytes gives exp =
     * floor(log(1.5e6)/log(1000)) = 2, so the prefix is 'M' and the result is "1.5 MB". In binary
     * mode the prefix gains an "i", as in "KiB". Values below the unit print as raw bytes, for
     * example "999 B".
     */
    @SuppressWarnings("SameParameterValue")
    private static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        } else {
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            // exp - 1 indexes the prefix string because exp is at least 1 once bytes reaches the
            // unit.
            String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
        }
    }

    public static void logMemory() {
        logMemoryDetailed(false);
    }

    public static void logMemoryDetailed(boolean full) {
        LogUtil.info("MemoryChecker", "log", "Application Memory usage: used / heap size");
        long size = Debug.getNativeHeapSize();
        long alloc = Debug.getNativeHeapAllocatedSize();
        LogUtil.info("MemoryChecker", "log", String.format("Native memory: %s / %s", formatBytesSi(alloc),  formatBytesSi(size)));

        // Used Java heap is total minus free. Max is the ceiling the heap may grow to.
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        LogUtil.info("MemoryChecker", "log", String.format("Dalvik memory: %s / %s (max=%s)", formatBytesSi(total - free), formatBytesSi(total), formatBytesSi(Runtime.getRuntime().maxMemory())));

        ActivityManager activityManager = (ActivityManager) Util.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        LogUtil.info("MemoryChecker", "log", "System Memory usage:");
        LogUtil.info("MemoryChecker", "log", " memoryInfo.availMem " + formatBytesSi(memoryInfo.availMem));
        LogUtil.info("MemoryChecker", "log", " memoryInfo.lowMemory " + memoryInfo.lowMemory);
        LogUtil.info("MemoryChecker", "log", " memoryInfo.threshold " + formatBytesSi(memoryInfo.threshold));

        if (full) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            // A TreeMap sorts the pids in ascending order. A repeated pid would keep the last
            // process name.
            Map<Integer, String> pidMap = new TreeMap<>();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
                pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
            }
            for (Integer pid : pidMap.keySet()) {
                // Queries one pid per call, so each result is logged under its own pid and name.
                int[] pids = new int[1];
                pids[0] = pid;
                Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
                for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                    LogUtil.info("MemoryChecker", "log", String.format("** MEMINFO in pid %d [%s] **", pids[0], pidMap.get(pid)));
                    // Debug.MemoryInfo totals are in kilobytes, so they are multiplied by 1000 to
                    // bytes for formatBytesSi.
                    LogUtil.info("MemoryChecker", "log", " pidMemoryInfo.getTotalPrivateDirty(): " + formatBytesSi(1000 * pidMemoryInfo.getTotalPrivateDirty()));
                    LogUtil.info("MemoryChecker", "log", " pidMemoryInfo.getTotalPss(): " + formatBytesSi(1000 * pidMemoryInfo.getTotalPss()));
                    LogUtil.info("MemoryChecker", "log", " pidMemoryInfo.getTotalSharedDirty(): " + formatBytesSi(1000 * pidMemoryInfo.getTotalSharedDirty()));
                }
            }
        }
    }
}
