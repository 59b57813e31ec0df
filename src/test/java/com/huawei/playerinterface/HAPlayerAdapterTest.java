/*
 * Drives HAPlayerAdapter end to end against a local HLS server under Robolectric. Each listener
 * appends a short string to events, such as "buffering 100" or "error 404", so the tests check the
 * order and number of callbacks. runUntil advances the main looper until a condition holds, with a
 * 10 second limit. Shadow engine and VR classes expose the values the adapter passed down, and
 * reflection reads the adapter's private fields.
 */
package com.huawei.playerinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.SurfaceTexture;

import com.huawei.PEPlayerInterface.ShadowPEPlayer;
import com.huawei.cloudplayer.sdk.HCPConfig;
import com.huawei.cloudplayer.sdk.HCPScalingMode;
import com.huawei.cloudplayer.sdk.HCPSubtitleTrackInfo;
import com.huawei.cloudplayer.sdk.HCPVideoTrackInfo;
import com.huawei.player.dmpbase.DmpBase;
import com.huawei.vr.ShadowVRInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HAPlayerAdapterTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HlsServer cdn;
    private HAPlayerAdapter player;

    @Before
    public void startApp() throws Exception {
        // The server and DmpBase are set up before the adapter, since the adapter is created after
        // open and initPlayer must return 0.
        cdn = new HlsServer();
        DmpBase.open(context);
        player = new HAPlayerAdapter();
        assertEquals(0, player.initPlayer(context));
        player.setOnPreparedListener(p -> events.add("prepared"));
        player.setOnCompletionListener(p -> events.add("completion"));
        player.setOnBufferingUpdateListener((p, percent) -> events.add("buffering " + percent));
        player.setOnVideoSizeChangedListener((p, w, h) -> events.add("size " + w + "x" + h));
        player.setOnErrorListener((p, code, message) -> events.add("error " + code));
        player.setOnInfoListener((p, info, obj) -> events.add("info " + info));
        player.setOnUpdateSubtitleListener((p, subtitle, id) -> events.add(
                "subtitle " + subtitle.index + " " + subtitle.isShow + " " + subtitle.subtitle));
    }

    @After
    public void stopApp() {
        // Releases the adapter before the server, so playback stops while its content is still
        // served.
        player.destroy();
        cdn.stop();
    }

    /** Runs the main looper, as an app's runs, until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            // Runs the main looper's pending work. The short sleep lets the network and engine
            // threads make progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void play(boolean autoStart) throws InterruptedException {
        HCPConfig config = new HCPConfig();
        config.setAutoStart(autoStart);
        player.setConfig(config);
        player.setDisplay(new SurfaceView(context));
        player.prepareForUrl(cdn.url("/master.m3u8"));
        // Prepared playback counts as ready once buffering has reached 100.
        runUntil(() -> events.contains("buffering 100"));
    }

    private PowerPlayer powerPlayer() {
        return ReflectionHelpers.getField(player, "powerPlayer");
    }

    @Test
    public void playsPausesSeeksAndCompletes() throws Exception {
        play(true);
        // The first three callbacks come in the order buffering 0, then prepared, then the video
        // size.
        assertEquals(List.of("buffering 0", "prepared", "size 640x360"), events.subList(0, 3));
        assertEquals(3000, player.getDuration());
        assertTrue(player.isPlaying());
        long first = player.getCurrentPosition();
        Thread.sleep(300);
        long second = player.getCurrentPosition();
        // Position follows the wall clock while playing, with a 50 ms margin for a 300 ms sleep.
        assertTrue(second >= first + 250);

        player.pause();
        long paused = player.getCurrentPosition();
        Thread.sleep(200);
        assertEquals(paused, player.getCurrentPosition());
        player.seek(2500);
        assertTrue(player.getCurrentPosition() >= 2500);
        player.start();
        runUntil(() -> events.contains("completion"));
        // At completion the position rests exactly at the 3000 ms duration.
        assertEquals(3000, player.getCurrentPosition());
        player.stop();
        assertFalse(player.isPlaying());

        player.destroy();
        int seen = events.size();
        // Drains the looper after destroy. No further callbacks may arrive, and the duration reads
        // 0.
        runUntil(() -> true);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, events.size());
        assertEquals(0, player.getDuration());
    }

    @Test
    public void loopReplaysInsteadOfCompleting() throws Exception {
        play(true);
        player.setLoop(true);
        // Seeking to 200 ms before the end of a 3000 ms stream and waiting 600 ms crosses the end.
        // Looping restarts from the beginning instead of reporting completion.
        player.seek(2800);
        long end = System.currentTimeMillis() + 600;
        runUntil(() -> System.currentTimeMillis() > end);
        assertFalse(events.contains("completion"));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void anUnreadableUrlGivesOneErrorWithTheEngineCode() throws Exception {
        player.prepareForUrl(cdn.url("/missing.m3u8"));
        // The server's 404 surfaces as the error code, exactly once, and prepared never follows.
        runUntil(() -> events.contains("error 404"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.stream().filter(e -> e.startsWith("error")).count());
        assertFalse(events.contains("prepared"));
    }

    @Test
    public void bufferingStuckForSixtySecondsIsAStreamInterruption() throws Exception {
        player.prepareForUrl(cdn.url("/stall.m3u8"));
        runUntil(() -> events.contains("buffering 0"));
        // The stream stalls after buffering 0. Advancing the looper clock by 59 s raises no error,
        // and 2 s more passes 60 s and gives error 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runUntil(() -> events.contains("error 200"));
    }

    @Test
    public void volumeMuteAndScalingReachTheEngine() throws Exception {
        play(false);
        ShadowPEPlayer.Engine engine = ShadowPEPlayer.latest();
        player.setVolume(0.25f);
        // A volume of 0.25 reaches the engine as 2500, which is scaled by 10000. Muting keeps that
        // value and only sets the mute flag.
        assertEquals(2500, engine.volume.getVolume());
        assertFalse(engine.volume.isMute());
        player.setMute(true);
        assertEquals(2500, engine.volume.getVolume());
        assertTrue(engine.volume.isMute());
        player.setScalingMode(HCPScalingMode.SCALING_MODE_STRETCH_FILL);
        // STRETCH_FILL maps to engine scale mode 1 and KEEP_ASPECT to 0.
        assertEquals(1, engine.scaleMode);
        player.setScalingMode(HCPScalingMode.SCALING_MODE_KEEP_ASPECT);
        assertEquals(0, engine.scaleMode);
    }

    @Test
    public void videoTracksComeFromTheVariantsAndSwitch() throws Exception {
        play(true);
        HCPVideoTrackInfo[] tracks = player.getAllVideoTrackInfo();
        assertEquals(2, tracks.length);
        // The variant tracks are numbered from 100 in playlist order, and each carries its
        // variant's bitrate.
        assertEquals(100, tracks[0].getTrackId());
        assertEquals(800000, tracks[0].getBitrate());
        assertEquals(101, tracks[1].getTrackId());
        assertEquals(1500000, tracks[1].getBitrate());
        assertEquals(100, player.getCurrentVideoTrackInfo().getTrackId());

        player.setVideoTrack(101);
        assertEquals(101, player.getCurrentVideoTrackInfo().getTrackId());
        // A switch changes the current track at once, and the info 1 event follows later.
        runUntil(() -> events.contains("info 1"));

        HCPConfig smooth = new HCPConfig();
        smooth.setSmoothSwitchVideoTrack(true);
        player.setConfig(smooth);
        player.setVideoTrack(100);
        assertEquals(100, player.getCurrentVideoTrackInfo().getTrackId());
        // An unknown track id leaves the current track unchanged.
        player.setVideoTrack(7);
        assertEquals(100, player.getCurrentVideoTrackInfo().getTrackId());
    }

    @Test
    public void subtitlesAreNamedSwitchedShownAndHidden() throws Exception {
        play(false);
        HCPSubtitleTrackInfo[] tracks = player.getAllSubtitleTrackInfo();
        assertEquals(1, tracks.length);
        assertEquals(300, tracks[0].getTrackId());
        assertEquals("English", tracks[0].getName());
        // No subtitle track is selected until setSubtitleTrack, so the current id is -1.
        assertEquals(-1, player.getCurrentSubtitleTrackInfo().getTrackId());

        player.setSubtitleTrack(300);
        assertEquals(300, player.getCurrentSubtitleTrackInfo().getTrackId());
        player.start();
        // Subtitle events carry the cue index, whether it is shown, and its text. The first cue
        // shows before 800 ms and hides from 800 ms on, and cue 1 is also reported hidden.
        runUntil(() -> events.contains("subtitle 0 true Hello"));
        assertTrue(player.getCurrentPosition() < 800);
        runUntil(() -> events.contains("subtitle 0 false Hello"));
        assertTrue(player.getCurrentPosition() >= 800);
        assertTrue(events.contains("subtitle 1 false Hallo"));
    }

    @Test
    public void aNewSurfaceViewTakesOverFromTheEarlierOne() throws Exception {
        play(true);
        SurfaceView earlier = ReflectionHelpers.getField(player, "displayView");
        player.setDisplay(new SurfaceView(context));
        // Destroying the earlier view's surface must not clear the surface the engine got from the
        // newer view.
        for (SurfaceHolder.Callback callback : shadowOf(earlier).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(earlier.getHolder());
        }
        assertNotNull(powerPlayer().getSurface());
    }

    @Test
    public void vrDisplayOrientationAndFovReachTheRendererAndEngine() throws Exception {
        Surface output = new Surface(new SurfaceTexture(1));
        Surface fov = new Surface(new SurfaceTexture(2));
        player.setVrDisplay(output, fov);
        ShadowPEPlayer.Engine engine = ShadowPEPlayer.latest();
        // The output surface goes to the engine and the field-of-view surface goes to the VR
        // renderer.
        assertSame(output, engine.surface);
        assertSame(fov, ShadowVRInterface.surface);

        player.setOrientation(0.6, 0);
        assertEquals(0.6f, ShadowVRInterface.rotateX, 0f);
        // After this call both rotateX and the engine longitude still hold 0.6 from the call
        // before.
        player.setOrientation(0.9, 0.4);
        assertEquals(0.6f, ShadowVRInterface.rotateX, 0f);
        assertEquals(0.6, engine.orientation.getLongitude(), 0);

        long mask = player.getVrFovMask(90);
        assertNotEquals(0, mask);
        byte[] tiles = player.getVrFovTileArray(90);
        // Entry i of the tile array equals bit i of the mask, for the first 32 tiles.
        for (int i = 0; i < 32; i++) {
            assertEquals((mask >> i) & 1, tiles[i]);
        }
        // Turning to another orientation changes the mask.
        player.setOrientation(-2.5, 0);
        assertNotEquals(mask, player.getVrFovMask(90));
    }

    @Test
    public void downloadedBytesAndBufferedLengthFollowTheEngine() throws Exception {
        play(false);
        long playlists = cdn.files.get("/master.m3u8").length + cdn.files.get("/low/index.m3u8").length;
        // Preparing without starting downloads both playlists and three segments, which buffers
        // 3000 ms.
        assertEquals(playlists + 3 * HlsServer.SEGMENT_BYTES, player.getTotalDownloadByteNum());
        assertEquals(3000, player.getBufferedLength());
        player.seek(1000);
        // After a seek to 1000 the buffer reads 2000 ms, and two more segments have been
        // downloaded, making five.
        runUntil(() -> player.getBufferedLength() == 2000);
        assertEquals(playlists + 5 * HlsServer.SEGMENT_BYTES, player.getTotalDownloadByteNum());
    }

    @Test
    public void drmConfigInitsTheAgentAndTheRefusedAuthStopsPlayback() throws Exception {
        HCPConfig config = new HCPConfig();
        config.setAutoStart(true);
        config.setDrmType(HCPConfig.DrmType.DRM_TYPE_SELNONEX);
        config.setDrmParam(new String[] {"drm.server", "x", "param"});
        player.setConfig(config);
        // A DRM config with parameters makes the adapter ready for DRM as soon as setConfig
        // returns.
        assertTrue(ReflectionHelpers.<Boolean>getField(player, "drmReady"));
        player.prepareForUrl(cdn.url("/master.m3u8"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Refused DRM authorisation yields a single error 107 and no other events. The engine is
        // never given a URL.
        assertEquals(List.of("error 107"), events);
        assertFalse(player.isPlaying());
        assertNull(ShadowPEPlayer.latest().url);
    }

    @Test
    public void playbackEventsAreTracedUnderTheInstanceId() throws Exception {
        play(true);
        player.pause();
        player.seek(1000);
        player.setVideoTrack(101);
        String trace = powerPlayer().instanceId;
        player.destroy();
        List<String> statuses = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DmpTrace")) {
            // Trace lines read "instanceId,status,...", so field 1 is the event's key.
            if (item.msg.startsWith(trace + ",")) {
                statuses.add(item.msg.split(",")[1]);
            }
        }
        for (TraceEvent event : new TraceEvent[] {TraceEvent.TRACE_EVENT_TYPE_BEGIN, TraceEvent.TRACE_EVENT_MEDIA_INFO,
                TraceEvent.TRACE_EVENT_PLAY, TraceEvent.TRACE_EVENT_PAUSE, TraceEvent.TRACE_EVENT_SEEK,
                TraceEvent.TRACE_EVENT_SWITCH_BANDWIDTH, TraceEvent.TRACE_EVENT_TYPE_END}) {
            assertTrue(event + " in " + statuses, statuses.contains(String.valueOf(event.getKey())));
        }
    }

    @Test
    public void routerChecksTheOutputDisplayAndReportsNetworkChanges() throws Exception {
        play(true);
        PowerPlayer power = powerPlayer();
        // No route sends video to another display here, so output stays disabled.
        assertFalse(power.hasOutputDisplay());
        assertFalse(power.isOutputEnabled());
        // A connectivity broadcast must lead to a network change trace line under this player's
        // instance id.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String key = power.instanceId + "," + TraceEvent.TRACE_EVENT_NETWORK_CHANGE.getKey() + ",";
        runUntil(() -> ShadowLog.getLogsForTag("DmpTrace").stream().anyMatch(item -> item.msg.startsWith(key)));
    }
}
