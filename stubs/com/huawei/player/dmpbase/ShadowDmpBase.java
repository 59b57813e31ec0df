/*
 * Stand-in for the natives of the HuaweiCloudPlayer native library behind DmpBase (a Robolectric
 * shadow). It keeps the library's state in Java: log levels, the local file log, global and JSON
 * config, event traces, and reads the figures it reports from this machine.
 */
package com.huawei.player.dmpbase;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Replaces the DmpBase natives, under Robolectric, with Java code: global config entries and trace
 * tags sit in static collections shared by all callers until reset clears them, and log lines go
 * to logcat and to an optional appended file, each gated by its own level threshold. Uptime,
 * memory, CPU load and debugger figures are read from this host's /proc files.
 */
@Implements(DmpBase.class)
public class ShadowDmpBase {
    /** When this machine booted, on the nanoTime clock, from /proc/uptime. */
    private static final long BOOT = System.nanoTime() - Math.round(Double.parseDouble(readField("/proc/uptime", "")) * 1e9);
    private static final Map<String, String> config = new HashMap<>();
    private static final Set<String> traces = new HashSet<>();
    private static int logCatLevel = 0;
    private static Writer fileLog;
    private static int fileLevel;
    private static String wifiMac;

    /** A new process: the library starts over. */
    public static synchronized void reset() {
        nativeCloseLocalFileLog();
        config.clear();
        traces.clear();
        logCatLevel = 0;
    }

    @Implementation
    protected static int nativeOnConstruct() {
        return 0;
    }

    @Implementation
    protected static String nativeGetPlayerVersion() {
        return "HuaweiCloudPlayer stand-in 1.0";
    }

    @Implementation
    protected static void nativeSetAppVer(String appVer) {
        config.put("app_version", appVer);
    }

    @Implementation
    protected static void nativeSetWifiMac(String mac) {
        wifiMac = mac;
    }

    @Implementation
    protected static String nativeGetDevUid() {
        return wifiMac == null ? null : wifiMac.replace(":", "").toUpperCase();
    }

    @Implementation
    protected static String nativeGetWifiName() {
        return "wlan0";
    }

    @Implementation
    protected static synchronized void nativeWriteLog(int level, String tag, String source, int line, String msg) {
        write(level, tag, source + ":" + line + " " + msg);
    }

    @Implementation
    protected static synchronized void nativeOpenLocalFileLog(String logPath, int level) {
        nativeCloseLocalFileLog();
        try {
            fileLog = new FileWriter(logPath, true);
            fileLevel = level;
        } catch (IOException e) {
            Log.e("DmpBase", "cannot open log file " + logPath + ": " + e.getMessage());
        }
    }

    @Implementation
    protected static synchronized void nativeCloseLocalFileLog() {
        if (fileLog != null) {
            try {
                fileLog.close();
            } catch (IOException e) {
                Log.e("DmpBase", e.getMessage());
            }
            fileLog = null;
        }
    }

    @Implementation
    protected static void nativeOpenLogCatLog(int level) {
        logCatLevel = level;
    }

    @Implementation
    protected static void nativeCloseLogCatLog() {
        logCatLevel = Integer.MAX_VALUE;
    }

    @Implementation
    protected static synchronized void nativeWriteCrashLog(String log) {
        write(3, "DmpCrash", log);
    }

    @Implementation
    protected static synchronized void nativeWriteAnrLog(String log) {
        write(3, "DmpAnr", log);
    }

    @Implementation
    protected static boolean nativeIsRooted() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    @Implementation
    protected static boolean nativeIsUnderDebug() {
        String tracer = readField("/proc/self/status", "TracerPid:");
        return tracer != null && !"0".equals(tracer);
    }

    @Implementation
    protected static synchronized int nativeStartEventTrace(String tag) {
        traces.add(tag);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeWriteEventTrace(String tag, int status, String record) {
        if (!traces.contains(tag)) {
            return -1;
        }
        write(1, "DmpTrace", tag + "," + status + "," + record);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeStopEventTrace(String tag) {
        return traces.remove(tag) ? 0 : -1;
    }

    @Implementation
    protected static long nativeGetUpTime() {
        return (System.nanoTime() - BOOT) / 1000000;
    }

    @Implementation
    protected static int nativeGetTotalMemory() {
        return kilobytes("/proc/meminfo", "MemTotal:");
    }

    @Implementation
    protected static int nativeGetFreeMemory() {
        return kilobytes("/proc/meminfo", "MemAvailable:");
    }

    @Implementation
    protected static int nativeGetAppResidentMemory() {
        return kilobytes("/proc/self/status", "VmRSS:");
    }

    @Implementation
    protected static int nativeGetAppVirtualMemory() {
        return kilobytes("/proc/self/status", "VmSize:");
    }

    /** The one-minute load average as a percentage of the machine's cores. */
    @Implementation
    protected static int nativeGetCpuUsage() {
        String load = readField("/proc/loadavg", "");
        return load == null ? 0 : (int) (Double.parseDouble(load) * 100 / Runtime.getRuntime().availableProcessors());
    }

    @Implementation
    protected static String nativeGetCpuUsageHistory() {
        return nativeGetCpuUsage() + "%";
    }

    /** This host has no GPU. */
    @Implementation
    protected static int nativeGetGpuUsage() {
        return 0;
    }

    @Implementation
    protected static synchronized int nativeSetJsonConfig(String jsonStr) {
        try {
            flatten("", new JSONObject(jsonStr));
            return 0;
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized int nativeSetGlobalConfig(String name, String value) {
        config.put(name, value);
        return 0;
    }

    @Implementation
    protected static synchronized String nativeGetGlobalConfig(String name) {
        return config.get(name);
    }

    private static void flatten(String prefix, JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                flatten(prefix + key + ".", (JSONObject) value);
            } else {
                config.put(prefix + key, String.valueOf(value));
            }
        }
    }

    private static void write(int level, String tag, String msg) {
        if (level >= logCatLevel) {
            Log.println(3 + Math.max(0, Math.min(level, 3)), tag, msg);
        }
        if (fileLog != null && level >= fileLevel) {
            try {
                fileLog.write(level + " " + tag + " " + msg + "\n");
                fileLog.flush();
            } catch (IOException e) {
                Log.e("DmpBase", e.getMessage());
            }
        }
    }

    private static String readField(String path, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(name)) {
                    return line.substring(name.length()).trim().split("\\s+")[0];
                }
            }
        } catch (IOException e) {
            Log.e("DmpBase", e.getMessage());
        }
        return null;
    }

    private static int kilobytes(String path, String name) {
        String value = readField(path, name);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
