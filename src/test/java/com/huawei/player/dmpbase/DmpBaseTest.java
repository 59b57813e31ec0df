/*
 * Tests the DmpBase facade through its log output as Robolectric records it. The tests cover
 * behaviour before and after open, the device id kept in shared preferences, and the log levels
 * for logcat and for a file. They also cover global config, event traces, uptime and memory
 * figures, and the crash report chained to an earlier default handler. Each test starts from a
 * closed facade, since newProcess resets its static state.
 */
package com.huawei.player.dmpbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DmpBaseTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** A new process: the facade starts closed. */
    @Before
    public void newProcess() {
        // Without this reset, open from an earlier test would leave the facade open and the
        // before-open checks would fail.
        ReflectionHelpers.setStaticField(DmpBase.class, "initialized", false);
        ShadowDmpBase.reset();
    }

    /**
     * True when any line logged under the tag contains the text.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openInstallsReporterKeepsMacAndAnswersZeroOnceOpen() {
        // Before open, getDevUid gives null, startEventTrace and setGlobalConfig give -1, and
        // getUpTime gives 0.
        assertNull(DmpBase.getDevUid());
        assertEquals(-1, DmpBase.startEventTrace("t"));
        assertEquals(0, DmpBase.getUpTime());
        assertEquals(-1, DmpBase.setGlobalConfig("a", "b"));
        assertTrue(logged("DmpBase", "GetDevUid fail"));

        // A handler installed before open, so that open has an earlier handler to replace.
        Thread.UncaughtExceptionHandler earlier = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(earlier);
        assertEquals(0, DmpBase.open(context));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        // The device id comes from the MAC stored in the "dmpbase" preferences, with the colons
        // removed and the letters upper-cased; for example "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF".
        String mac = context.getSharedPreferences("dmpbase", Context.MODE_PRIVATE).getString("dmp_wifi_mac", null);
        assertNotNull(mac);
        String uid = DmpBase.getDevUid();
        assertEquals(mac.replace(":", "").toUpperCase(), uid);

        // A second open still returns 0, but only logs "already called".
        assertEquals(0, DmpBase.open(context));
        assertTrue(logged("DmpBase", "already called"));

        // A simulated restart reads the stored MAC again, so the device id stays the same across
        // processes.
        newProcess();
        assertEquals(0, DmpBase.open(context));
        assertEquals(uid, DmpBase.getDevUid());
    }

    @Test
    public void logLinesReachLogcatAndTheFileAtTheirLevel() throws Exception {
        // Both loggers already reach logcat before open.
        CallerLogger.info("App", "before open");
        LevelLogger.error("App", "level logger");
        assertTrue(logged("App", "before open"));
        assertTrue(logged("App", "level logger"));

        DmpBase.open(context);
        CallerLogger.debug("App", "after open");
        assertTrue(logged("App", "after open"));
        // An exception is logged with the frames of the code that caught it.
        CallerLogger.logException("App", new IllegalStateException("failed"));
        // The exception's message is followed by CRLF and then by a frame of this test method, the
        // code that caught it.
        assertTrue(logged("App", "failed\r\n" + DmpBaseTest.class.getName() + ".logLinesReachLogcatAndTheFileAtTheirLevel("));

        File file = File.createTempFile("dmp", ".log");
        // At level 2, warn lines reach the file but info lines do not, and nothing is written
        // after closeLocalFileLog.
        DmpBase.openLocalFileLog(file.getPath(), 2);
        CallerLogger.info("App", "info line");
        CallerLogger.warn("App", "warn line");
        DmpBase.closeLocalFileLog();
        CallerLogger.error("App", "after close");
        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("warn line"));
        assertFalse(text.contains("info line"));
        assertFalse(text.contains("after close"));

        // After closeLogCatLog even error lines are dropped. Reopening at level 2 applies the same
        // threshold as the file log.
        DmpBase.closeLogCatLog();
        CallerLogger.error("App", "silenced");
        assertFalse(logged("App", "silenced"));
        DmpBase.openLogCatLog(2);
        CallerLogger.info("App", "below level");
        CallerLogger.warn("App", "at level");
        assertFalse(logged("App", "below level"));
        assertTrue(logged("App", "at level"));
    }

    @Test
    public void configTracesUptimeAndMemory() throws Exception {
        DmpBase.open(context);
        assertEquals(0, DmpBase.setGlobalConfig("player.name", "demo"));
        assertEquals("demo", DmpBase.getGlobalConfig("player.name"));
        // A dotted key reads a nested JSON value, so apigw_para.subscriber_id gives s1. Text that
        // is not JSON is refused with -1.
        assertEquals(0, DmpBase.setJsonConfig("{\"apigw_para\":{\"subscriber_id\":\"s1\"}}"));
        assertEquals("s1", DmpBase.getGlobalConfig("apigw_para.subscriber_id"));
        assertEquals(-1, DmpBase.setJsonConfig("not json"));

        // Writing to a trace that has not been started fails. A written event is logged under
        // DmpTrace as "name,status,text".
        assertEquals(-1, DmpBase.writeEventTrace("trace1", 1, "x"));
        assertEquals(0, DmpBase.startEventTrace("trace1"));
        assertEquals(0, DmpBase.writeEventTrace("trace1", 7, "a,b"));
        assertTrue(logged("DmpTrace", "trace1,7,a,b"));
        assertEquals(0, DmpBase.stopEventTrace("trace1"));
        // A trace can be stopped only once.
        assertEquals(-1, DmpBase.stopEventTrace("trace1"));

        long before = DmpBase.getUpTime();
        Thread.sleep(60);
        // Uptime is counted in milliseconds, so a 60 ms sleep adds at least 60.
        assertTrue(DmpBase.getUpTime() >= before + 60);

        int total = DmpBase.getTotalMemory();
        assertTrue(total > DmpBase.getFreeMemory() && DmpBase.getFreeMemory() > 0);
        assertTrue(DmpBase.getAppVirtualMemory() > DmpBase.getAppResidentMemory());
        assertTrue(DmpBase.getAppResidentMemory() > 0);
    }

    @Test
    public void crashReportHasItsSectionsAndDeepestCauseThenChains() {
        List<Throwable> chained = new ArrayList<>();
        // This is the handler in place before open, so the crash must reach it after the report is
        // written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        DmpBase.open(context);
        RuntimeException crash = new RuntimeException("outer",
                new IllegalArgumentException("middle", new IllegalStateException("deepest")));

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("DmpCrash");
        assertEquals(1, reports.size());
        String report = reports.get(0).msg;
        for (String section : new String[] {"[DEVICE]", "[MEMORY]", "[APPLICATION]", "[EXCEPTION]"}) {
            assertTrue(section, report.contains(section));
        }
        // Only the deepest cause in the chain is printed, not the middle one.
        assertTrue(report.contains("Caused by: java.lang.IllegalStateException: deepest"));
        assertFalse(report.contains("Caused by: java.lang.IllegalArgumentException"));
        assertEquals(1, chained.size());
        assertSame(crash, chained.get(0));
    }
}
