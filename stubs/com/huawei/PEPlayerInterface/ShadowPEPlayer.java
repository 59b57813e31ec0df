/*
 * Stand-in for the natives of the media engine behind PEPlayer (a Robolectric shadow): a plain HLS
 * player that decodes and shows nothing. It reads the stream it is given (http or a file): the
 * master playlist's variants (BANDWIDTH, RESOLUTION) and SUBTITLES renditions, the chosen variant's
 * segments, which it downloads ahead of the position through the OTTProxy session, and the WebVTT
 * cues of the chosen subtitle. The position follows real time while playing.
 */
package com.huawei.PEPlayerInterface;

import android.view.Surface;

import com.huawei.so.ShadowOTTProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PEPlayer.class)
public class ShadowPEPlayer {
    private static final Map<Long, Engine> engines = new HashMap<>();
    private static long lastHandle = 0;

    /** Thrown when a URL can't be read; the code is the HTTP status, or -1. */
    static class ReadError extends IOException {
        final int code;

        ReadError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Cue {
        final long start;
        final long end;
        final String text;

        Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /** One engine: what is set on it and what it read from the stream. */
    public static class Engine {
        final PEPlayer.EventListener listener;
        final long proxyHandle;
        public String url;
        public Surface surface;
        public boolean hardwareDecoder;
        public PEVolume volume;
        public int scaleMode = -1;
        public PECoordinate orientation = new PECoordinate();

        final List<String> variantUrls = new ArrayList<>();
        int[] bitrates = new int[0];
        final Map<String, String> subtitleUrls = new LinkedHashMap<>();
        final List<String> segmentUrls = new ArrayList<>();
        final List<Long> segmentStarts = new ArrayList<>();
        long duration;
        boolean live;
        int bitrate;
        String subtitle;
        String loadedSubtitle;
        List<Cue> cues = new ArrayList<>();
        int nextCue;

        boolean playing;
        long basePosition;
        long startedAt;
        long bufferedEnd;
        int nextSegment;
        int variant;
        int loadedVariant;
        boolean filled;
        volatile boolean released;

        Engine(PEPlayer.EventListener listener, long proxyHandle) {
            this.listener = listener;
            this.proxyHandle = proxyHandle;
        }

        synchronized long position() {
            long position = basePosition;
            if (playing) {
                position += (System.nanoTime() - startedAt) / 1000000;
            }
            return live ? position : Math.min(position, duration);
        }

        synchronized void moveTo(long position) {
            basePosition = position;
            startedAt = System.nanoTime();
            bufferFrom(position);
            bufferedEnd = segmentStarts.isEmpty() ? 0 : segmentStarts.get(nextSegment);
            moveCues(position);
        }

        /** The next segment to read is the one that holds the position. */
        synchronized void bufferFrom(long position) {
            nextSegment = 0;
            while (nextSegment + 1 < segmentStarts.size() && segmentStarts.get(nextSegment + 1) <= position) {
                nextSegment++;
            }
        }

        /** The next cue to show is the first one not over at the position. */
        synchronized void moveCues(long position) {
            nextCue = 0;
            while (nextCue < cues.size() && cues.get(nextCue).end <= position) {
                nextCue++;
            }
        }

        String read(String location) throws IOException {
            byte[] data;
            if (location.startsWith("http://") || location.startsWith("https://")) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                    if (connection.getResponseCode() != 200) {
                        throw new ReadError(connection.getResponseCode(), location);
                    }
                    data = connection.getInputStream().readAllBytes();
                } catch (ReadError e) {
                    throw e;
                } catch (IOException e) {
                    throw new ReadError(-1, location + ": " + e);
                }
            } else {
                try {
                    data = Files.readAllBytes(new File(location.replaceFirst("^file://", "")).toPath());
                } catch (IOException e) {
                    throw new ReadError(-1, location + ": " + e);
                }
            }
            ShadowOTTProxy.addDownloaded(proxyHandle, data.length);
            return new String(data, StandardCharsets.UTF_8);
        }

        static String resolve(String base, String relative) throws IOException {
            if (base.startsWith("http://") || base.startsWith("https://")) {
                return new URL(new URL(base), relative).toString();
            }
            return relative.startsWith("/") ? relative : new File(new File(base).getParentFile(), relative).getPath();
        }

        static String attribute(String line, String name) {
            Matcher matcher = Pattern.compile("[:,]" + name + "=(\"[^\"]*\"|[^,]*)").matcher(line);
            return matcher.find() ? matcher.group(1).replace("\"", "") : null;
        }

        /** Reads the master playlist, then the first variant. */
        void open() throws IOException {
            String master = read(url);
            if (!master.startsWith("#EXTM3U")) {
                throw new ReadError(-1, url + " is not a playlist");
            }
            String[] lines = master.split("\r?\n");
            List<Integer> rates = new ArrayList<>();
            int width = 0;
            int height = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                    rates.add(Integer.parseInt(attribute(lines[i], "BANDWIDTH")));
                    String resolution = attribute(lines[i], "RESOLUTION");
                    if (resolution != null && width == 0) {
                        width = Integer.parseInt(resolution.split("x")[0]);
                        height = Integer.parseInt(resolution.split("x")[1]);
                    }
                    variantUrls.add(resolve(url, lines[++i].trim()));
                } else if (lines[i].startsWith("#EXT-X-MEDIA:") && "SUBTITLES".equals(attribute(lines[i], "TYPE"))) {
                    subtitleUrls.put(attribute(lines[i], "NAME"), resolve(url, attribute(lines[i], "URI")));
                }
            }
            if (variantUrls.isEmpty()) {
                variantUrls.add(url);
            }
            synchronized (this) {
                bitrates = rates.stream().mapToInt(Integer::intValue).toArray();
                bitrate = bitrates.length > 0 ? bitrates[0] : 0;
            }
            loadVariant(0);
            listener.onEvent(PEPlayer.PE_EVENT_PREPARED, live ? 1 : 0, 0, null);
            if (width > 0) {
                listener.onEvent(PEPlayer.PE_EVENT_VIDEO_SIZE, width, height, null);
            }
        }

        /** Reads a variant's media playlist: its segments, duration and whether it is live. */
        void loadVariant(int index) throws IOException {
            String location = variantUrls.get(index);
            String media = read(location);
            List<String> urls = new ArrayList<>();
            List<Long> starts = new ArrayList<>();
            long total = 0;
            long next = 0;
            for (String line : media.split("\r?\n")) {
                if (line.startsWith("#EXTINF:")) {
                    next = Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    urls.add(resolve(location, line.trim()));
                    starts.add(total);
                    total += next;
                }
            }
            synchronized (this) {
                segmentUrls.clear();
                segmentUrls.addAll(urls);
                segmentStarts.clear();
                segmentStarts.addAll(starts);
                if (index == 0) {
                    duration = total;
                    live = !media.contains("#EXT-X-ENDLIST");
                }
                loadedVariant = index;
                // What is buffered stays; the segments after it come from this variant.
                bufferFrom(bufferedEnd);
                if (bufferedEnd >= total) {
                    nextSegment = segmentUrls.size();
                }
            }
        }

        void loadCues(String name) throws IOException {
            List<Cue> loaded = new ArrayList<>();
            String location = subtitleUrls.get(name);
            Pattern timing = Pattern.compile("([\\d:.]+) --> ([\\d:.]+)");
            for (String line : read(location).split("\r?\n")) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] vtt = read(resolve(location, line.trim())).split("\r?\n");
                for (int i = 0; i < vtt.length; i++) {
                    Matcher matcher = timing.matcher(vtt[i]);
                    if (matcher.find() && i + 1 < vtt.length) {
                        loaded.add(new Cue(millis(matcher.group(1)), millis(matcher.group(2)), vtt[i + 1]));
                    }
                }
            }
            synchronized (this) {
                cues = loaded;
                loadedSubtitle = name;
                moveCues(position());
            }
        }

        /** hh:mm:ss.mmm or mm:ss.mmm in milliseconds. */
        static long millis(String time) {
            double seconds = 0;
            for (String part : time.split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return Math.round(seconds * 1000);
        }

        /** Opens the stream, then keeps the buffer, the subtitles and the end up to date. */
        void run() {
            try {
                open();
                while (!released) {
                    step();
                    Thread.sleep(20);
                }
            } catch (ReadError e) {
                listener.onEvent(PEPlayer.PE_EVENT_ERROR, e.code, 0, null);
            } catch (IOException | InterruptedException e) {
                listener.onEvent(PEPlayer.PE_EVENT_ERROR, -1, 0, null);
            }
        }

        void step() throws IOException {
            if (variant != loadedVariant) {
                loadVariant(variant);
                listener.onEvent(PEPlayer.PE_EVENT_INFO, PEPlayer.PE_INFO_BITRATE_SWITCHED, bitrate, null);
            }
            if (subtitle != null && !subtitle.equals(loadedSubtitle) && subtitleUrls.containsKey(subtitle)) {
                loadCues(subtitle);
            }
            long position = position();
            String segment = null;
            synchronized (this) {
                if (nextSegment < segmentUrls.size() && bufferedEnd < position + 10000) {
                    segment = segmentUrls.get(nextSegment);
                }
            }
            if (segment != null) {
                read(segment);
                synchronized (this) {
                    nextSegment++;
                    bufferedEnd = nextSegment < segmentStarts.size() ? segmentStarts.get(nextSegment) : duration;
                }
            } else if (!filled) {
                filled = true;
                listener.onEvent(PEPlayer.PE_EVENT_BUFFERING, 100, 0, null);
            }
            synchronized (this) {
                while (subtitle != null && subtitle.equals(loadedSubtitle) && nextCue < cues.size()
                        && cues.get(nextCue).start <= position) {
                    Cue cue = cues.get(nextCue++);
                    listener.onEvent(PEPlayer.PE_EVENT_SUBTITLE, 0, 0, new PESubtitle(cue.text, cue.end - cue.start));
                }
                if (playing && !live && position >= duration) {
                    basePosition = duration;
                    playing = false;
                    listener.onEvent(PEPlayer.PE_EVENT_COMPLETED, 0, 0, null);
                }
            }
        }

        /** The tiles of an 8 x 4 panorama that a view of fov degrees around the orientation sees. */
        synchronized long fovMask(long fov) {
            double reach = Math.toRadians(fov) / 2 + Math.PI / 8;
            long mask = 0;
            for (int row = 0; row < 4; row++) {
                double latitude = (row + 0.5) * Math.PI / 4 - Math.PI / 2;
                for (int col = 0; col < 8; col++) {
                    double longitude = (col + 0.5) * Math.PI / 4 - Math.PI;
                    double offset = Math.abs(Math.IEEEremainder(orientation.getLongitude() - longitude, 2 * Math.PI));
                    if (offset <= reach && Math.abs(orientation.getLatitude() - latitude) <= reach) {
                        mask |= 1L << (row * 8 + col);
                    }
                }
            }
            return mask;
        }
    }

    /** The engine made last. */
    public static synchronized Engine latest() {
        return engines.get(lastHandle);
    }

    public static synchronized Engine engine(long handle) {
        return engines.get(handle);
    }

    /** Changes the engine under its lock; a released or unknown handle is ignored. */
    private static void change(long handle, Consumer<Engine> change) {
        Engine engine = engine(handle);
        if (engine != null) {
            synchronized (engine) {
                change.accept(engine);
            }
        }
    }

    @Implementation
    protected static synchronized long nativeCreate(PEPlayer.EventListener listener, long proxyHandle) {
        engines.put(++lastHandle, new Engine(listener, proxyHandle));
        return lastHandle;
    }

    @Implementation
    protected static void nativeSetDataSource(long handle, String url) {
        change(handle, engine -> engine.url = url);
    }

    @Implementation
    protected static void nativeSetSurface(long handle, Surface surface) {
        change(handle, engine -> engine.surface = surface);
    }

    @Implementation
    protected static void nativeSetHardwareDecoder(long handle, boolean hardware) {
        change(handle, engine -> engine.hardwareDecoder = hardware);
    }

    @Implementation
    protected static void nativePrepare(long handle) {
        Engine engine = engine(handle);
        if (engine != null) {
            new Thread(engine::run, "engine " + handle).start();
        }
    }

    @Implementation
    protected static void nativeStart(long handle) {
        change(handle, engine -> {
            if (!engine.playing) {
                engine.basePosition = engine.position();
                engine.startedAt = System.nanoTime();
                engine.playing = true;
            }
        });
    }

    @Implementation
    protected static void nativePause(long handle) {
        change(handle, engine -> {
            engine.basePosition = engine.position();
            engine.playing = false;
        });
    }

    @Implementation
    protected static void nativeStop(long handle) {
        nativePause(handle);
    }

    @Implementation
    protected static void nativeSeekTo(long handle, long msec) {
        change(handle, engine -> {
            engine.moveTo(msec);
            engine.listener.onEvent(PEPlayer.PE_EVENT_SEEK_DONE, 0, 0, null);
        });
    }

    @Implementation
    protected static synchronized void nativeRelease(long handle) {
        Engine engine = engines.remove(handle);
        if (engine != null) {
            engine.released = true;
        }
    }

    @Implementation
    protected static boolean nativeIsPlaying(long handle) {
        Engine engine = engine(handle);
        return engine != null && engine.playing;
    }

    @Implementation
    protected static long nativeGetPosition(long handle) {
        Engine engine = engine(handle);
        return engine == null ? 0 : engine.position();
    }

    @Implementation
    protected static long nativeGetDuration(long handle) {
        Engine engine = engine(handle);
        return engine == null ? 0 : engine.duration;
    }

    @Implementation
    protected static int nativeGetBufferedLength(long handle) {
        Engine engine = engine(handle);
        return engine == null ? 0 : (int) Math.max(0, engine.bufferedEnd - engine.position());
    }

    @Implementation
    protected static int[] nativeGetBitrates(long handle) {
        Engine engine = engine(handle);
        return engine == null ? null : engine.bitrates.clone();
    }

    @Implementation
    protected static int nativeGetBitrate(long handle) {
        Engine engine = engine(handle);
        return engine == null ? 0 : engine.bitrate;
    }

    /** A smooth switch keeps what is buffered; a direct one drops it. */
    @Implementation
    protected static void nativeSetBitrate(long handle, int bitrate, boolean smooth) {
        change(handle, engine -> {
            for (int i = 0; i < engine.bitrates.length; i++) {
                if (engine.bitrates[i] == bitrate) {
                    engine.bitrate = bitrate;
                    engine.variant = i;
                }
            }
            if (!smooth) {
                engine.moveTo(engine.position());
            }
        });
    }

    @Implementation
    protected static String[] nativeGetSubtitles(long handle) {
        Engine engine = engine(handle);
        return engine == null ? null : engine.subtitleUrls.keySet().toArray(new String[0]);
    }

    @Implementation
    protected static String nativeGetSubtitle(long handle) {
        Engine engine = engine(handle);
        return engine == null ? null : engine.subtitle;
    }

    @Implementation
    protected static void nativeSetSubtitle(long handle, String name) {
        change(handle, engine -> engine.subtitle = name);
    }

    @Implementation
    protected static void nativeSetVolume(long handle, PEVolume volume) {
        change(handle, engine -> engine.volume = volume);
    }

    @Implementation
    protected static void nativeSetScaleMode(long handle, int mode) {
        change(handle, engine -> engine.scaleMode = mode);
    }

    @Implementation
    protected static void nativeSetOrientation(long handle, PECoordinate coordinate) {
        change(handle, engine -> engine.orientation = coordinate);
    }

    @Implementation
    protected static long nativeGetFovMask(long handle, long fov) {
        Engine engine = engine(handle);
        return engine == null ? 0 : engine.fovMask(fov);
    }

    @Implementation
    protected static byte[] nativeGetFovTileArray(long handle, long fov) {
        Engine engine = engine(handle);
        if (engine == null) {
            return null;
        }
        long mask = engine.fovMask(fov);
        byte[] tiles = new byte[32];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (byte) ((mask >> i) & 1);
        }
        return tiles;
    }
}
