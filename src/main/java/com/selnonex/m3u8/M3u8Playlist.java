/*
 * Parses HLS playlist text in one pass, line by line, into key tags, media lines and two flags. A
 * running media sequence number and the key tag in force are carried from line to line, so each
 * media line gets the number and key current at its position. The same media lines fill both a
 * list in order and a map by URI.
 */
package com.selnonex.m3u8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS playlist: its key tags, its media lines (by URI as written) and whether it has ended.
 */
public class M3u8Playlist {
    /**
     * Matches NAME=value pairs, where a quoted value may contain commas. For example,
     * METHOD=AES-128,URI="k,1",IV=0x01 yields three pairs, and the URI pair is k,1.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final List<M3u8Encryption> encryptions = new ArrayList<M3u8Encryption>();
    private final List<M3u8Key> segments = new ArrayList<M3u8Key>();
    private final Map<String, M3u8Key> segmentMap = new HashMap<String, M3u8Key>();
    private boolean endList = false;
    private boolean master = false;

    /**
     * Throws IllegalArgumentException when the content does not start with #EXTM3U.
     */
    public static M3u8Playlist parse(String content) {
        // Trimming first means an empty input gives a single empty line, which then fails the
        // #EXTM3U check.
        String[] lines = content.trim().split("\r?\n");
        if (!lines[0].trim().equals("#EXTM3U")) {
            throw new IllegalArgumentException("not an M3U8 playlist");
        }
        M3u8Playlist playlist = new M3u8Playlist();
        int sequence = 0;
        M3u8Encryption encryption = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // 22 is the length of "#EXT-X-MEDIA-SEQUENCE:". The number applies only to media
                // lines after the tag, and lines before it are numbered from 0.
                sequence = Integer.parseInt(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> attributes = attributes(line.substring(11));
                // METHOD=NONE clears the key, so the media lines that follow are unencrypted. NONE
                // tags are also left out of the encryptions list.
                encryption = null;
                if (!"NONE".equals(attributes.get("METHOD"))) {
                    encryption = new M3u8Encryption(attributes.get("METHOD"), attributes.get("URI"), attributes.get("IV"));
                    playlist.encryptions.add(encryption);
                }
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                playlist.master = true;
            } else if (line.equals("#EXT-X-ENDLIST")) {
                playlist.endList = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // The sequence number rises by one per media line, so with MEDIA-SEQUENCE:10 the
                // third line gets 12.
                M3u8Key key = new M3u8Key(sequence++, line, encryption);
                playlist.segments.add(key);
                // A URI that appears twice keeps both entries in the list, but the map holds only
                // the later one.
                playlist.segmentMap.put(line, key);
            }
        }
        return playlist;
    }

    private static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(list);
        while (matcher.find()) {
            // The quotes are removed from quoted values, so URI="k" is stored as k.
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }

    public List<M3u8Encryption> getEncryptions() {
        return encryptions;
    }

    /**
     * Null for a master playlist, whose media lines are variant playlists, not segments.
     */
    public List<M3u8Key> getSegments() {
        // The list is still filled for a master playlist and the segment map still holds its
        // variant lines; only this getter hides them.
        return master ? null : segments;
    }

    public Map<String, M3u8Key> getSegmentMap() {
        return segmentMap;
    }

    public boolean isEndList() {
        return endList;
    }
}
