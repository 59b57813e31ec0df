/*
 * Declares the DRM facade that player code calls: log level and listener setup, initialisation
 * with a user and device id and an optional sandbox path, content authorisation, turning a source
 * URL into a local playback URL and stopping it again, and log upload or export, with results
 * wrapped in Result codes.
 */
package com.selnonex.drm;

public interface DRMAgent {
    public void setLogLevel(int level);
    public void setOnErrorListener(OnErrorListener listener);
    public void setOnMsgListener(OnMsgListener listener);

    public Result<Object> init(String usn, String devid);
    public Result<Object> init(String usn, String devid, String sandboxpath);

    public Result<String> authContent(String usn, String authInfo, String contentid, int operId, String reserved);
    public String getDataSource(String url);
    public String getDataSource(String nexturl, String currenturl, String usn, String contentid);
    public void stopDataSource(String url);
    public String getVersion();
    public Result<Object> unInit();
    public Result<Object> PRODRM_UploadLog();
    public Result<Object> PRODRM_ExportLog(String filePath);

    public interface OnMsgListener {
        public boolean onMsg(DRMAgent agent, int type, String phase);
    }

    public interface OnErrorListener {
        public boolean onError(DRMAgent agent, int what, int extra);
    }
}
