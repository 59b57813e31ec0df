package com.selnonex.drm;

/**
 * KeyInfo tied to an IptvCipher. getUri always returns the fixed string "IPTV-AES".
 */
class IptvCipher$1 implements ProgramHandle.KeyInfo {
    final IptvCipher cipher;

    IptvCipher$1(IptvCipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public byte[] getKey() {
        // A new 16-byte array on each call, so callers never share one buffer.
        byte[] keyInfo = new byte[16];
        return keyInfo;
    }

    @Override
    public String getUri() {
        return "IPTV-AES";
    }
}
