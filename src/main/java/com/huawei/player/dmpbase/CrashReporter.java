/*
 * Builds plain-text crash and freeze reports and hands them to DmpBase's native writers. As the
 * default uncaught-exception handler, it writes device, memory and application sections plus the
 * exception stack, then passes the exception on to the handler that was installed before it. A
 * watchdog thread wakes every second, posts a heartbeat to a Handler on the constructing thread's
 * Looper, and reports a freeze when that heartbeat has not run for more than six seconds. Uptimes
 * come from DmpBase.getUpTime, which reads 0 until DmpBase.open has finished, so the watchdog is
 * started only after that.
 */
package com.huawei.player.dmpbase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private String brand, model, board, revision, androidVersion;
    private String appVersion;
    /**
     * Uptime of the last heartbeat the Handler ran; it is written on the Handler's thread and read
     * by the watchdog, hence atomic. Zero means no heartbeat yet, and the freeze check skips that
     * case.
     */
    private AtomicLong lastUpTime = new AtomicLong(0);
    /**
     * Handler that was the default when this object was built, which is before DmpBase.open
     * installs this one; every crash is forwarded to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private Thread mainThread = null;

    public CrashReporter(Context ctx) {
        brand = Build.BRAND;
        model = Build.MODEL;
        board = Build.BOARD;
        revision = Build.VERSION.INCREMENTAL;
        androidVersion = Build.VERSION.RELEASE;

        String packageName = ctx.getPackageName();
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi;
            pi = pm.getPackageInfo(packageName, 0);
            appVersion = pi.packageName + " " + pi.versionName;
            DmpBase.nativeSetAppVer(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // appVersion stays null if the package lookup fails, and the report then prints the
            // text null.
            Log.e("DmpBase", e.getMessage());
        }

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Looper mainLooper = ctx.getMainLooper();
        mainThread = mainLooper.getThread();
    }

    private String buildDeviceSection(long systemUptime) {
        StringBuilder sb = new StringBuilder();
        sb.append("[DEVICE]\r\n");
        sb.append("Brand: ").append(brand).append("\r\n");
        sb.append("Model: ").append(model).append("\r\n");
        sb.append("Board: ").append(board).append("\r\n");
        sb.append("Revision: ").append(revision).append("\r\n");
        sb.append("Android Version: ").append(androidVersion).append("\r\n");
        String cpuUsageHistory = DmpBase.nativeGetCpuUsageHistory();
        sb.append("CPU Usage: ").append(cpuUsageHistory).append("\r\n");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Calendar calendar = Calendar.getInstance();
        String currentTime = format.format(calendar.getTime());
        sb.append("System Time :").append(currentTime).append("\r\n");
        // The remainder is zero-padded: 5007 ms prints as "5.007".
        sb.append("Boot Up Seconds: ").append(systemUptime / 1000).append(".")
                .append(String.format(Locale.US, "%03d", systemUptime % 1000)).append("\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    private String buildAppSection(long systemUptime) {
        StringBuilder sb = new StringBuilder();
        sb.append("[APPLICATION]\r\n");
        sb.append("App Version: ").append(appVersion).append("\r\n");

        // Milliseconds since DmpBase.open finished: with uptime 65250 and start 5000, this prints
        // Running Seconds: 60.250.
        long appUpTime = systemUptime - DmpBase.getStartUpTime();
        sb.append("Running Seconds: ").append(appUpTime / 1000).append(".")
                .append(String.format(Locale.US, "%03d", appUpTime % 1000)).append("\r\n");
        sb.append("Player Version: ").append(DmpBase.nativeGetPlayerVersion()).append("\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

  private String buildMemorySection() {
        StringBuilder sb = new StringBuilder();
        sb.append("[MEMORY]\r\n");
        // Each value is shifted right by 10, which divides by 1024, so 2097152 prints as 2048MB;
        // before open they are all 0.
        sb.append("OS Total: ").append(DmpBase.getTotalMemory() >> 10).append("MB\r\n");
        sb.append("OS Free: ").append(DmpBase.getFreeMemory() >> 10).append("MB\r\n");
        sb.append("App Resident: ").append(DmpBase.getAppResidentMemory() >> 10).append("MB\r\n");
        sb.append("App Virtual: ").append(DmpBase.getAppVirtualMemory() >> 10).append("MB\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    private Thread anrWatchdog = new Thread() {
        @Override
        public void run() {
            // heartbeat value of the last reported ANR, so each freeze is reported once
            long reportedUpTime = 0;
            // Uptime just after the last heartbeat was posted; a check only counts if this pass
            // came less than six seconds after it, so a watchdog that was itself held up does not
            // report a freeze.
            long monitorTime = 0;
            long lastUpTime;
            long upTime;
            while (true) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    // ignore interrupt signal
                }

                upTime = DmpBase.getUpTime();
                lastUpTime = CrashReporter.this.lastUpTime.get();
                // Example: the heartbeat ran at 10000, the last post was at 15500 and it is now
                // 16600. 16600 is under 21500 and over 16000, and 10000 differs from the last
                // reported value, so a 6.6 second freeze is reported once. Later passes with the
                // same lastUpTime are skipped until the heartbeat runs again.
                if (lastUpTime > 0 && upTime < monitorTime + 6000 && upTime > lastUpTime + 6000
                        && reportedUpTime != lastUpTime) {
                    Log.e("DmpBase", "ANR detected!");
                    CrashReporter.this.reportAnr(upTime - lastUpTime);
                    reportedUpTime = lastUpTime;
                }

                // Posted after the check, so the next pass tests whether this message was handled
                // within the following six seconds.
                CrashReporter.this.heartbeatHandler.sendEmptyMessage(0);
                monitorTime = DmpBase.getUpTime();
            }
        }
    };

    /**
     * A no-argument Handler binds to the Looper of the thread running the constructor; that thread
     * must have a Looper, and its stalling is what the watchdog detects.
     */
    @SuppressLint("HandlerLeak")
    private final Handler heartbeatHandler = new Handler() {
        public void handleMessage(Message msg) {
            CrashReporter.this.lastUpTime.set(DmpBase.getUpTime());
        }
    };

    /**
     * Thread.start may be called once per thread, so a second call throws
     * IllegalThreadStateException.
     */
    public void startWatchdog() {
        anrWatchdog.start();
    }

    public void reportAnr(long freezeDuration) {
        long systemUptime = DmpBase.getUpTime();
        StringBuffer sb = new StringBuffer();
        sb.append(buildDeviceSection(systemUptime));
        sb.append(buildMemorySection());
        sb.append(buildAppSection(systemUptime));

        sb.append("[EXCEPTION]\r\n");
        sb.append("Name: EXC_ANR\r\n");
        sb.append("Reason: The application hasn't respond to system events for " +
                  freezeDuration / 1000.0 + " seconds.\r\n");

        sb.append("Cmd Line: ").append(DmpBase.getProcessName()).append("\r\n");
        sb.append("Main Thread: ").append(android.os.Process.myPid()).append("\r\n");

        if (mainThread != null) {
            // Stack of the main thread, sampled from the watchdog thread while the main thread is
            // stalled and numbered from 1.
            StackTraceElement[] ste = mainThread.getStackTrace();
            for (int i = 1; i <= ste.length; i++) {
                sb.append("Managed Call Stack " + i + ": ").append(ste[i - 1].toString())
                        .append("\r\n");
            }
            sb.append("\r\n");
        }
        DmpBase.nativeWriteAnrLog(sb.toString());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            long systemUptime = DmpBase.getUpTime();
            StringBuffer sb = new StringBuffer();
            sb.append(buildDeviceSection(systemUptime));
            sb.append(buildMemorySection());
            sb.append(buildAppSection(systemUptime));

            sb.append("[EXCEPTION]\r\n");
            // The Name line appears only when the exception has a message; Reason always carries
            // its toString.
            String eName = e.getMessage();
            if (eName != null) {
                sb.append("Name: ").append(eName).append("\r\n");
            }

            sb.append("Reason: ").append(e.toString()).append("\r\n");
            sb.append("Cmd Line: ").append(DmpBase.getProcessName()).append("\r\n");
            sb.append("Process ID: ").append(android.os.Process.myPid()).append("\r\n");
            sb.append("Thread: ").append(android.os.Process.myTid()).append(" (").append(
																				   t.getName()).append(")\r\n");

            StackTraceElement[] ste = e.getStackTrace();
            if (ste.length > 0) {
                for (int i = 1; i <= ste.length; i++) {
                    sb.append("Call Stack " + i + ": ").append(ste[i - 1].toString())
                        .append("\r\n");
                }
            }
            // Walks getCause to the innermost cause; only that root is printed, not the causes in
            // between, and only when it has frames.
            Throwable childException = e;
            while (childException.getCause() != null) {
                childException = childException.getCause();
            }

            if (childException != e) {
                ste = childException.getStackTrace();
                if (ste.length > 0) {
                    sb.append("Caused by: ").append(childException.toString()).append(
                        "\r\n");
                    for (int i = 1; i <= ste.length; i++) {
                        sb.append("Call Stack " + i + ": ").append(ste[i - 1].toString())
                            .append("\r\n");
                    }
                }
            }
            sb.append("\r\n");
            DmpBase.nativeWriteCrashLog(sb.toString());
        } finally {
            // Runs even if building the report throws, so the previous handler still receives
            // every crash; when there is none, nothing further is done here.
            if (defaultHandler != null) {
                Log.i("DmpCrashReporter",
                      "End of crash reporting. System default handler will do the rest work.");
                defaultHandler.uncaughtException(t, e);
            }
        }
    }
}
