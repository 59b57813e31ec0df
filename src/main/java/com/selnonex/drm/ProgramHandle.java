/*
 * Contract for a per-session playlist handler: it rewrites playlist bytes, answers per-segment key
 * data, and owns a decrypter until release.
 */
package com.selnonex.drm;

public interface ProgramHandle {

    public Result<String> getClearContent(
            String filePathName, byte[] data, String baseUrl, String proxyAddress);

    interface KeyInfo {
        byte[] getKey();

        String getUri();
    }

    public KeyInfo getKeyInfo(String uri);

    public void release();
    public TsDecrypter getDecrypter();
}
