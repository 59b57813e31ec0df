/*
 * Static entry point for the player's native library: it loads the library, initializes it once
 * through open, and wraps each native call. open installs the crash reporter and settles on a wifi
 * MAC address, trying the stored preference, then WifiManager, then the wifi interface's hardware
 * address, then a random value. It passes that address to native code and constructs the native
 * side, and only then sets the initialized flag and the start time. Until that flag is set, most
 * wrappers log an error and return a fallback such as 0, -1, false or null, and writeLog uses
 * Android's Log instead.
 */
package com.huawei.player.dmpbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;

public class DmpBase
{
    /**
     * Set only after native construction succeeds; read by the guards below and, through
     * getUpTime, by the crash reporter's watchdog.
     */
    private static boolean initialized = false;
    /**
     * Uptime recorded at the end of open, used to compute the app's running seconds in reports.
     */
    private static long startUpTime = 0;
    private static String processName;
    private static String wifiMac;

    static {
        Log.i("DmpBase", "DmpBase begin load static code.");
        // Runs once, on first use of the class and before any native method; if loading fails, the
        // class cannot be initialized and no wrapper is usable.
        System.loadLibrary("HuaweiCloudPlayer");
        Log.i("DmpBase", "Succeed to load library " + getPlayerVersion());
    }


    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized so that concurrent callers run the setup once; a repeat call after success
     * returns 0 immediately. On native construction failure it returns -1 with initialized still
     * false, but the crash handler and the saved MAC stay in place.
     */
    public synchronized static int open(Context ctx) {
        Log.i("DmpBase", "begin DmpBase.Open() ");
        if (initialized) {
            Log.i("DmpBase", "DmpBase.Open() already called.");
            return 0;
        }

        CrashReporter ch = new CrashReporter(ctx);
        Thread.setDefaultUncaughtExceptionHandler(ch);

        // A stored value skips the whole lookup, so the address stays the same across runs,
        // including a random one.
        wifiMac = loadPref(ctx, "dmp_wifi_mac");

        if (wifiMac == null) {
            wifiMac = getWifiMacAddress(ctx);

            /* Fall back to the hardware address of the wifi network interface */
            if (wifiMac == null || wifiMac.equals("02:00:00:00:00:00")) {
                wifiMac = getMacFromInterfaces(ctx);
            }

            // Random fallback when no address was found or when the found one begins with that
            // fixed prefix.
            if (wifiMac == null || wifiMac.startsWith("00:90:4c")) {
                wifiMac = generateRandomMac(ctx);
            }

            savePref(ctx, "dmp_wifi_mac", wifiMac);
        }

        nativeSetWifiMac(wifiMac);

        if (nativeOnConstruct() != 0) {
            Log.e("DmpBase", "DMP native construct failed!");
            return -1;
        }
        // Order matters: getUpTime returns 0 until this flag is set, so startUpTime and the
        // watchdog's readings depend on it being true first.
        initialized = true;
        startUpTime = getUpTime();
        ch.startWatchdog();
        Log.i("DmpBase", "end DmpBase.Open(): ");
        return 0;
    }

    public static long getStartUpTime()
    {
        return startUpTime;
    }

    public static String getProcessName() {
        // Cached after the first call, even when the read failed and left an empty name, so later
        // calls never retry.
        if (processName != null )
            return processName;

        // Read the process name from /proc/<pid>/cmdline.
        int pid = android.os.Process.myPid();
        BufferedReader cmdlineReader = null;
        String name = "";

        try {
            cmdlineReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/" + pid + "/cmdline"), "UTF-8"));
            // This local shadows the static field only inside the try block; the field is assigned
            // after the finally.
            String processName = cmdlineReader.readLine();
            if (processName != null){
                // cmdline separates arguments with NUL bytes, which readLine keeps; trim strips
                // NULs only at the ends, along with other characters up to space.
                name = processName.trim();
            }
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            Log.e("DmpBase", ex.toString());
        } finally {
            if (cmdlineReader != null){
                try{
                    cmdlineReader.close();
                } catch(IOException e) {
                    Log.e("DmpBase", e.toString());
                }
            }
        }
        processName = name ;
        return name;
    }

    /**
     * Each log toggle forwards to native code only after open; before that, it just logs an error
     * and does nothing.
     */
    static public void openLocalFileLog(String logPath, int level) {
        if (initialized) {
            nativeOpenLocalFileLog(logPath, level);
            Log.d("DmpBase", "DmpBase.openLocalFileLog(" + logPath + " , " + level + ")");
        } else {
            Log.e("DmpBase", "openLocalFileLog fail! Call DmpBase.Open(this) at Application.onCreate() first!");
        }
    }

    static public void closeLocalFileLog() {
        if (initialized) {
            nativeCloseLocalFileLog();
        }else{
            Log.e("DmpBase", "closeLocalFileLog fail! Call DmpBase.Open(this) at Application.onCreate() first!");
        }
    }

    static public void openLogCatLog(int level) {
        if (initialized) {
            nativeOpenLogCatLog(level);
            Log.d("DmpBase", "DmpBase.openLogCatLog(" + level + ")");
        } else {
            Log.e("DmpBase", "openLogCatLog fail! Call DmpBase.Open(this) at Application.onCreate() first!");
        }
    }

    static public void closeLogCatLog() {
        if (initialized) {
            nativeCloseLogCatLog();
            Log.d("DmpBase", "DmpBase.closeLogCatLog");
        } else {
            Log.e("DmpBase", "closeLogCatLog fail! Call DmpBase.Open(this) at Application.onCreate() first!");
        }
    }

    /**
     * Frame index 4 of the current stack is reported as the source file and line, so which caller
     * appears depends on how many calls sit between it and this method.
     */
    static synchronized public void writeLog(int level, String tag, String msg) {
        if (initialized) {
            StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
            String source = ste.getFileName();
            int line = ste.getLineNumber();
            nativeWriteLog(level, tag, source, line, msg);
        } else {
            // Before open, level is added to Log.DEBUG (3), so levels 0 to 3 map to DEBUG, INFO,
            // WARN and ERROR (3 to 6).
            Log.println(Log.DEBUG + level, tag, msg);
        }
    }

    /**
     * Works before open because the static block has already loaded the library; it is not gated
     * by initialized.
     */
    static synchronized public String getPlayerVersion() {
        return nativeGetPlayerVersion();
    }

    /**
     * Before open, the string getters return null and isRooted returns false, so callers must
     * expect those values.
     */
    static synchronized public String getDevUid(){
        if (initialized) {
            return nativeGetDevUid();
        }else{
            Log.e("DmpBase", "GetDevUid fail.Should Call DmpBase.Open(this) before !");
            return null;
        }
    }

    static synchronized public String getGlobalConfig(String name){
        if(initialized){
            return nativeGetGlobalConfig(name);
        }else{
            Log.e("DmpBase", "nativeGetGlobalConfig fail.Should Call DmpBase.Open(this) before !");
            return null;
        }
    }

    static synchronized public boolean isRooted(){
        if(initialized) {
            return nativeIsRooted();
        }else{
            Log.e("DmpBase", "isRooted fail.Should Call DmpBase.Open(this) before !");
            return false;
        }
    }

    /**
     * A connected Java debugger answers true even before open; only otherwise is the native check
     * consulted.
     */
    static synchronized public boolean isUnderDebug(){
        if (Debug.isDebuggerConnected()) {
            return true;
        }
        if(initialized) {
            return nativeIsUnderDebug();
        }else{
            Log.e("DmpBase", "IsUnderDebug fail.Should Call DmpBase.Open(this) before !");
            return false;
        }
    }

    /**
     * Event trace calls return -1 before open; after it, the native result is returned unchanged.
     */
    static synchronized public int startEventTrace(String msg){
        if(initialized) {
            return nativeStartEventTrace(msg);
        }
        else{
            Log.e("DmpBase", "startEventTrace fail.Should Call DmpBase.Open(this) before !");
            return -1;
        }
    }

    static synchronized public int writeEventTrace(String evtname,int status,String msg){
        if(initialized) {
            return nativeWriteEventTrace(evtname,status, msg);
        }else{
            Log.e("DmpBase", "writeDiagTrace fail.Should Call DmpBase.Open(this) before !");
            return -1;
        }
    }

    static synchronized public int stopEventTrace(String msg){
        if(initialized) {
            return nativeStopEventTrace(msg);
        }else{
            Log.e("DmpBase", "StopDiagTrace fail.Should Call DmpBase.Open(this) before ");
            return -1;
        }
    }

    /**
     * Returns 0 before open; the crash reporter's watchdog skips its checks while the heartbeat
     * time is 0.
     */
    static synchronized public long getUpTime(){
        if(initialized) {
            return nativeGetUpTime();
        }else{
            Log.e("DmpBase", "getUpTime fail.Should Call DmpBase.Open(this) before");
            return 0;
        }
    }

    /**
     * Memory wrappers return 0 before open; CrashReporter shifts their values right by 10 for its
     * MB lines.
     */
    static synchronized public int getTotalMemory(){
        if(initialized) {
            return nativeGetTotalMemory();
        }else{
            Log.e("DmpBase", "getTotalMemory fail.Should Call DmpBase.Open(this) before");
            return 0;
        }
    }

    static synchronized public int getFreeMemory(){
        if(initialized) {
            return nativeGetFreeMemory();
        }else{
            Log.e("DmpBase", "getFreeMemory fail.Should Call DmpBase.Open(this) before");
            return 0;
        }
    }

    static synchronized public int getAppResidentMemory(){
        if(initialized) {
            return nativeGetAppResidentMemory();
        }else{
            Log.e("DmpBase", "getAppResidentMemory fail.Should Call DmpBase.Open(this) before");
            return 0;
        }
    }

    static synchronized public int getAppVirtualMemory(){
        if(initialized) {
            return nativeGetAppVirtualMemory();
        }else{
            Log.e("DmpBase", "getAppVirtualMemory fail.Should Call DmpBase.Open(this) before");
            return 0;
        }
    }

    static synchronized public int getCpuUsage(){
        if(initialized) {
            return nativeGetCpuUsage();
        }else{
            Log.e("DmpBase", "getCpuUsage fail.Should Call DmpBase.Open(this) before");
            return 0;
        }
    }

    /**
     * Reads from the private preferences file dmpbase; null means the key was never saved, which
     * open treats as needing a lookup.
     */
    protected static String loadPref(Context ctx, String prefName) {
        SharedPreferences prefs = ctx.getSharedPreferences("dmpbase", Context.MODE_PRIVATE);
        return prefs.getString(prefName, null);
    }

    protected static void savePref(Context ctx, String prefName, String prefValue) {
        SharedPreferences prefs = ctx.getSharedPreferences("dmpbase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefName, prefValue);
        // apply updates memory at once and writes to disk asynchronously, so a crash right after
        // may lose the value.
        editor.apply();
    }

    /**
     * nextInt(0xff) yields 0..254, so the byte ff never appears. The octets are joined by ':', as
     * getMacFromInterfaces gives them.
     */
    protected static String generateRandomMac(Context ctx) {
        StringBuilder macAddress = new StringBuilder();
        final Random r = new Random();
        for (int i = 0; i < 6; i++) {
            macAddress.append(String.format("%02x:", r.nextInt(0xff)));
        }

        // Drops the trailing colon: six octets give 17 characters, for example 0a:1b:2c:3d:4e:5f.
        return macAddress.substring(0, macAddress.length() - 1);
    }

    protected static String getMacFromInterfaces(Context ctx) {
        Enumeration<NetworkInterface> networkInterfaceEnumeration = null;
        NetworkInterface wifiInterface = null;

        try {
            networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return null;
        }

        if (networkInterfaceEnumeration == null)
            return null;

        // The wifi interface name comes from native code; if no interface carries that name, or it
        // is null, the method returns null.
        String interfaceName = DmpBase.nativeGetWifiName();
        // Find the interface that carries the wifi interface name
        for (; networkInterfaceEnumeration.hasMoreElements();) {
            NetworkInterface nif = networkInterfaceEnumeration.nextElement();
            if (nif.getName().equals(interfaceName)){
                wifiInterface = nif;
                break;
            }
        }

        if (wifiInterface == null)
            return null;

        byte[] macBytes;
        try {
            macBytes = wifiInterface.getHardwareAddress();
        } catch (SocketException e) {
            return null;
        }

        if (macBytes == null || macBytes.length == 0)
            return null;

        StringBuilder macSb = new StringBuilder();

        for (byte b: macBytes) {
            // Formatting a negative byte with %x adds 256, so -1 prints as ff rather than with a
            // sign.
            macSb.append(String.format("%02x:", b));
        }

        if (macSb.length() > 0) {
            macSb.deleteCharAt(macSb.length() - 1);
        }

        return macSb.toString();
    }

    protected static String getWifiMacAddress(Context ctx) {
        WifiManager wifiMan = (WifiManager)
            ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        String mac;
        try {
            // Any exception here, such as a SecurityException, yields null so that open moves on
            // to the interface lookup.
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
        } catch (Exception e) {
            Log.w("DmpBase", "Failed to get wifi state, \"android.permission.ACCESS_WIFI_STATE\" maybe missing!");
            return null;
        }

        // An empty or null address also yields null, so the caller falls back.
        if (!TextUtils.isEmpty(mac))
            return mac;

        return null;
    }

    /**
     * Unlike the getters, the config setters are not synchronized on the class; before open they
     * return -1 without calling native code.
     */
    public static int setJsonConfig(String jsonStr){
        if(initialized )
            return nativeSetJsonConfig(jsonStr);
        else {
            Log.e("DmpBase", "setJsonConfig fail.Should Call DmpBase.Open(this) before");
            return -1;
        }
    }

    public static int setGlobalConfig(String cfgName,String cfgValue){
        if(!initialized) {
            Log.e("DmpBase", "setGlobalConfig fail.Should Call DmpBase.Open(this) before");
            return -1;
        }
        return nativeSetGlobalConfig(cfgName,cfgValue);
    }

    /**
     * Unlike getCpuUsage, which falls back to 0, this returns -1 before open.
     */
    static synchronized public int getGpuUsage(){
        if(initialized) {
            return nativeGetGpuUsage();
        }else{
            Log.e("DmpBase", "GetGpuUsage fail.Should Call DmpBase.Open(this) before");
            return -1;
        }
    }

    // implemented by the HuaweiCloudPlayer native library
    protected static native int nativeOnConstruct();

    protected static native void nativeWriteLog(int level, String tag, String source, int line, String msg);
    protected static native void nativeOpenLocalFileLog(String logPath, int level);
    protected static native void nativeCloseLocalFileLog();
    protected static native void nativeOpenLogCatLog(int level);
    protected static native void nativeCloseLogCatLog();
    protected static native String nativeGetPlayerVersion();
    protected static native void nativeSetWifiMac(String mac);
    protected static native String nativeGetDevUid();
    protected static native void nativeWriteCrashLog(String log);
    protected static native void nativeWriteAnrLog(String log);
    protected static native boolean nativeIsRooted();
    protected static native boolean nativeIsUnderDebug();
    protected static native int nativeStartEventTrace(String msg);
    protected static native int nativeWriteEventTrace(String evtname,int status,String msg);
    protected static native int nativeStopEventTrace(String msg);
    protected static native long nativeGetUpTime();
    protected static native int nativeGetTotalMemory();
    protected static native int nativeGetFreeMemory();
    protected static native int nativeGetAppResidentMemory();
    protected static native int nativeGetAppVirtualMemory();
    protected static native int nativeGetCpuUsage();
    protected static native String nativeGetCpuUsageHistory();
    protected static native String nativeGetWifiName();
    protected static native int nativeSetJsonConfig(String jsonStr);
    protected static native int nativeSetGlobalConfig(String cfgname,String cfgvalue);
    protected static native void nativeSetAppVer(String appver);
    protected static native int nativeGetGpuUsage();
    protected static native String nativeGetGlobalConfig(String cfgname);
}
