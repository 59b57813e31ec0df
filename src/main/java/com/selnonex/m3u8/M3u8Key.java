package com.selnonex.m3u8;

/**
 * One media line of a playlist, with its media sequence number and the key tag in force for it.
 */
public class M3u8Key {
    private final int sequence;
    private final String uri;
    private final M3u8Encryption encryption;

    /**
     * sequence is the media sequence number of this line. A null encryption means no key tag, or
     * one with METHOD=NONE, was in force.
     */
    M3u8Key(int sequence, String uri, M3u8Encryption encryption) {
        this.sequence = sequence;
        this.uri = uri;
        this.encryption = encryption;
    }

    public int getSequence() {
        return sequence;
    }

    public String getUri() {
        return uri;
    }

    public boolean isEncrypted() {
        // False both before any key tag and after a METHOD=NONE tag.
        return encryption != null;
    }

    public M3u8Encryption getEncryption() {
        return encryption;
    }
}
