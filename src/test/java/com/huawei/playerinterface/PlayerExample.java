/*
 * Drives the library in the order an app would: open the base library, build an HAPlayerAdapter
 * with an auto-start config, a SurfaceView display and printing listeners, and prepare it on the
 * HlsServer master playlist. Then it switches track, pauses, seeks, resumes and destroys the
 * player, pumping the main looper between steps so work posted there runs. Afterwards it
 * initialises the DRM agent, asks it for a proxy URL for the same stream and reads that URL
 * directly. The HlsServer is stopped only at the end because the proxy fetch still reads from it.
 */
package com.huawei.playerinterface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.SurfaceView;

import com.huawei.cloudplayer.sdk.HCPConfig;
import com.huawei.cloudplayer.sdk.HCPVideoTrackInfo;
import com.huawei.player.dmpbase.DmpBase;
import com.selnonex.drm.DRMAgent;
import com.selnonex.drm.ProDRMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What an app does with the library, run on Robolectric as its host: plays a small HLS stream
 * served from loopback, then fetches the same stream through the DRM agent's local proxy. It prints
 * what it sees and checks nothing. Run it with: mvn -B -q test -Dtest=PlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    /** The app's main looper, run for a while. */
    private static void runMainLooper(long millis) throws InterruptedException {
        // Wall-clock deadline: the loop runs for about millis ms however much or little work is
        // queued.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs what is already due on the Robolectric main looper; callbacks the player posts
            // there run inside these calls.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the player's own threads time to progress between passes.
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // The Robolectric application serves as the Context for both the base library and the
        // player.
        Application app = RuntimeEnvironment.getApplication();
        HlsServer cdn = new HlsServer();
        String stream = cdn.url("/master.m3u8");
        say("DmpBase.open: " + DmpBase.open(app) + ", player " + DmpBase.getPlayerVersion());

        HAPlayerAdapter player = new HAPlayerAdapter();
        player.initPlayer(app);
        HCPConfig config = new HCPConfig();
        config.setAutoStart(true);
        player.setConfig(config);
        player.setDisplay(new SurfaceView(app));
        // All listeners are set before prepareForUrl, so the events of preparation are printed
        // too.
        player.setOnPreparedListener(p -> say("onPrepared, duration " + p.getDuration() + " ms"));
        player.setOnBufferingUpdateListener((p, percent) -> say("onBufferingUpdate " + percent + "%"));
        player.setOnVideoSizeChangedListener((p, w, h) -> say("onVideoSizeChanged " + w + "x" + h));
        player.setOnInfoListener((p, info, obj) -> say("onInfo " + info));
        player.setOnErrorListener((p, code, message) -> say("onError " + code));
        player.setOnCompletionListener(p -> say("onCompletion at " + p.getCurrentPosition() + " ms"));
        say("prepareForUrl " + stream);
        player.prepareForUrl(stream);
        // One second of looper time for preparation to finish before position, duration and tracks
        // are read.
        runMainLooper(1000);
        say("position " + player.getCurrentPosition() + " ms of " + player.getDuration() + " ms, playing " + player.isPlaying());
        // These ids are the ones the player reports; the literal given to setVideoTrack below is
        // used as it stands.
        for (HCPVideoTrackInfo track : player.getAllVideoTrackInfo()) {
            say("video track " + track.getTrackId() + ": " + track.getBitrate() + " bit/s");
        }
        player.setVideoTrack(101);
        runMainLooper(300);
        say("current video track " + player.getCurrentVideoTrackInfo().getTrackId());
        player.pause();
        say("paused at " + player.getCurrentPosition() + " ms");
        // 2000 ms lies inside the 3 s that each HlsServer variant lasts.
        player.seek(2000);
        say("seeked to " + player.getCurrentPosition() + " ms");
        player.start();
        // Resuming at 2 s and running 1.5 s passes the 3 s end, so onCompletion can be printed
        // within this loop.
        runMainLooper(1500);
        say("downloaded " + player.getTotalDownloadByteNum() + " bytes");
        player.destroy();
        say("destroyed");

        DRMAgent agent = ProDRMAgent.getInstance();
        say("DRM init: " + agent.init("usn", DmpBase.getDevUid()).result);
        // init returns before its loopback proxy is listening (ProDRMAgentTest polls for the
        // port), so this pause gives it time to bind before the fetch below.
        Thread.sleep(300);
        // Turns the CDN master playlist URL into a URL on the agent's local proxy.
        String local = agent.getDataSource(stream);
        say("DRM data source: " + local);
        try (InputStream in = new URL(local).openStream()) {
            say("playlist through the proxy:\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Stopped last because the proxy fetch above still reads from this server.
        cdn.stop();
    }
}
