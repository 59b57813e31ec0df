package com.selnonex.m3u8;

import com.selnonex.util.HexUtils;

import java.nio.ByteBuffer;

/**
 * One #EXT-X-KEY tag: its METHOD, URI and IV attributes.
 */
public class M3u8Encryption {
    private final String method;
    private final String uri;
    private final String iv;
    private final int sequence;

    M3u8Encryption(String method, String uri, String iv, int sequence) {
        this.method = method;
        this.uri = uri;
        this.iv = iv;
        this.sequence = sequence;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The bytes of IV=0x...; without one, the media sequence number of the first segment the tag
     * applies to, as 16 big-endian bytes.
     */
    public byte[] getIv() {
        if (iv == null) {
            return ByteBuffer.allocate(16).putLong(8, sequence).array();
        }
        return HexUtils.hexToBytes(iv.substring(2));
    }
}
