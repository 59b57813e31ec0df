package com.selnonex.m3u8;

import com.selnonex.util.HexUtils;

/**
 * One #EXT-X-KEY tag: its METHOD, URI and IV attributes.
 */
public class M3u8Encryption {
    private final String method;
    private final String uri;
    private final String iv;

    /**
     * Package-private. Any attribute is null when the tag leaves it out.
     */
    M3u8Encryption(String method, String uri, String iv) {
        this.method = method;
        this.uri = uri;
        this.iv = iv;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The bytes of IV=0x..., or null when the tag gives no IV.
     */
    public byte[] getIv() {
        if (iv == null) {
            return null;
        }
        // The first two characters, the 0x prefix, are dropped before conversion; IV=0x0A1B passes
        // 0A1B.
        return HexUtils.hexToBytes(iv.substring(2));
    }
}
