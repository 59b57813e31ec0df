/*
 * Checks the ANR watchdog that DmpBase.open starts against a main looper running on a separate
 * thread. One stall of the main thread longer than six seconds must produce exactly one report
 * under the DmpAnr tag, and a healthy looper none.
 */
package com.huawei.player.dmpbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

/** The main looper runs on its own thread here, as in an app; this sandbox holds one watchdog. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnrWatchdogTest {
    /**
     * Posts the task to the main looper and blocks the test thread until it has run, so the test
     * thread stays free to sleep and check the logs.
     */
    private static void onMain(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            task.run();
            done.countDown();
        });
        done.await();
    }

    @Test
    public void aMainLooperStalledOverSixSecondsGivesOneAnrReport() throws Exception {
        onMain(() -> DmpBase.open(RuntimeEnvironment.getApplication()));
        // For 2.5 s the main looper is idle, and the watchdog must report nothing.
        Thread.sleep(2500);
        assertEquals(0, ShadowLog.getLogsForTag("DmpAnr").size());

        // Blocks the main thread for 9.5 s. The call returns only after the stall ends, since
        // onMain waits for the task.
        onMain(() -> {
            try {
                Thread.sleep(9500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Thread.sleep(1500);

        // The stall lasts well past six seconds yet gives one report, not one per checking period.
        assertEquals(1, ShadowLog.getLogsForTag("DmpAnr").size());
        String report = ShadowLog.getLogsForTag("DmpAnr").get(0).msg;
        assertTrue(report.contains("Name: EXC_ANR"));
        assertTrue(report.contains("Managed Call Stack 1:"));
    }
}
