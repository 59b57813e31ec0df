/*
 * Implements DRMAgent as a lazily built singleton that ties together the native client, the
 * loopback HTTP proxy and a SessionStream built as UdpProxy. init runs native initialisation, with
 * registration retries, and then starts the proxy. getDataSource rewrites a source URL to a local
 * URL, or for udp opens a stream through the SessionStream, and draws a session number from
 * ProgramManager for each rewrite. stopDataSource stops one stream or all of them, then frees the
 * native program. Listener setup goes through ProgramManager, while authorisation, log and version
 * calls pass straight to DRMClientJNI.
 */
package com.selnonex.drm;

import android.net.Uri;

import com.selnonex.util.Logger;
import com.selnonex.util.UrlUtils;

public class ProDRMAgent implements DRMAgent {
    private DRMClientJNI jniClient = null;
    private CountProvider proxyController = null;
    private SessionStream streamManager = null;
    /**
     * Controls the version suffix and the lowest Java log level that setLogLevel accepts.
     */
    public static boolean LOG_DEBUG = true;
    public static boolean WRIT_TS_TO_SDCARD = false;

    /**
     * Evaluated once at class initialisation, after LOG_DEBUG, so later changes to LOG_DEBUG leave
     * the suffix as D.
     */
    private static final String VERSION_TAG = "ProDRMAgent V1.0.14.20191210" + (LOG_DEBUG ? "D" : "R");
    /**
     * Built on the first getInstance call; the private constructor makes this the only instance.
     */
    private static class ProDRMAgentHolder {
        public static ProDRMAgent INSTANCE = new ProDRMAgent();
    }

    public static DRMAgent getInstance() {
        return ProDRMAgentHolder.INSTANCE;
    }

    private ProDRMAgent() {
        Logger.error("ProDRMAgent", "------------ ProDRMAgent 111111 ------------");
        this.jniClient = DRMClientJNI.getInstance();
        Logger.error("ProDRMAgent", "------------ ProDRMAgent 222 ------------");
        // HttpProxyServer is a Thread. It is started by proxyController.startProxy() in init, not here.
        this.proxyController = new HttpProxyServer(this);
        // Serves udp sources in getDataSource and every stop request in stopDataSource.
        this.streamManager = new UdpProxy();
        Logger.error("ProDRMAgent", "------------ ProDRMAgent 333 ------------");
    }

    /*
      * 功能简述: 用新的数据改变返回链接的IP和端口
     */
    public static String replaceDomainAndPort(String newIp, String newPort, String oldUrl) {
        Logger.error("ProDRMAgent", " replaceDomainAndPort  start! ");

        //用新的数据改变返回链接的IP和端口
        String url_bak = "";
        // Without "//" in oldUrl the result is the empty string.
        if (oldUrl.indexOf("//") != -1) {
            String[] arr = oldUrl.split("//");

            url_bak = arr[0] + "//";
            //将解析的前半固定部分加入
            if(newPort != null) {
                url_bak += newIp + ":" + newPort;
            } else {
                url_bak += newIp;
            }
            // When the rest has no "/", only the scheme and the new host are returned.
            if (arr.length > 1 && arr[1].indexOf("/") != -1) {
                //只需保留第一个字符串后面"/" 到末尾的部分
                String[] arr2 = arr[1].split("/");
                if (arr2.length > 1) {
                    for (int i = 1; i < arr2.length; i++) {
                        url_bak +=  "/" + arr2[i];
                    }
                }
                System.out.println("url_bak:" + url_bak);
            } else {
                System.out.println("url_bak:" + url_bak);
            }
        }

        Logger.error("ProDRMAgent", " replaceDomainAndPort  end! ");
        return url_bak;
    }


    /**
     * 设置日志级别
     * @param level 日志级别（2~7），其他值按 2 处理
     */
    @Override
    public void setLogLevel(int level) {
        // 将日志级别 2~7 映射为本地库日志级别，级别越高本地库输出越少
        int nativeLevel = DRMClientJNI.PRODRM_LOG_LEVEL_INNER;
        // Example: level 4 gives native INFO; level 9 falls to default, which keeps native INNER
        // and treats the Java level as 2.
        switch(level){
            case 2:
                nativeLevel = DRMClientJNI.PRODRM_LOG_LEVEL_VERBOSE;
                break;
            case 3:
                nativeLevel = DRMClientJNI.PRODRM_LOG_LEVEL_DEBUG;
                break;
            case 4:
                nativeLevel = DRMClientJNI.PRODRM_LOG_LEVEL_INFO;
                break;
            case 5:
                nativeLevel = DRMClientJNI.PRODRM_LOG_LEVEL_WARN;
                break;
            case 6:
            case 7:
                nativeLevel = DRMClientJNI.PRODRM_LOG_LEVEL_ERROR;
                break;
            default:
                level = 2;
                break;
        }
        DRMClientJNI.getInstance().PRODRM_set_log_level(nativeLevel);

        // 3 in debug builds, 6 otherwise.
        int defaultLogLevel = (LOG_DEBUG?3:6);

        Logger.error("ProDRMAgent", "setLogLevel(" + level + ") start ");
        // Outside debug mode, levels below 6 change only the native level and leave
        // Logger.logLevel as it was; in debug mode every level is applied.
        if(!LOG_DEBUG && level < defaultLogLevel) {
            Logger.error("ProDRMAgent", "should input level >= defalut(" + level + ")");
        } else {
            Logger.logLevel = level;
            Logger.error("ProDRMAgent", "change log level to (" + level + ")");
        }
        Logger.error("ProDRMAgent", "setLogLevel(" + level + ") end");
    }

    /**
     * 设置解密错误监听器
     *
     * @param errorListener 错误监听器
     */
    @Override
    public void setOnErrorListener(OnErrorListener errorListener) {
        Logger.error("ProDRMAgent", " setOnErrorListener  start! ");
        // Registered together with this agent, which matches the agent argument the listener
        // interfaces receive.
        ProgramManager.setErrorListener(this, errorListener);
        Logger.error("ProDRMAgent", " setOnErrorListener  end! ");
    }

    /**
     * 设置解密紧急消息提醒
     *
     * @param msgListener 消息监听器
     */
    @Override
    public void setOnMsgListener(OnMsgListener msgListener) {
        ProgramManager.setMsgListener(this, msgListener);
    }

    /**
     * 用户鉴权
     */
    @Override
    public Result<String> authContent(String authPath, String authRequest, String contentId, int authContentType, String authPlayBack) {
        // Null strings appear as empty in the log only; the native call gets them unchanged.
        Logger.error("ProDRMAgent", " authContent authPath:" +(authPath == null ?"" : authPath) +
                "--authRequest:"+(authRequest == null ?"" : authRequest)+
                "--contentid:" + (contentId == null ?"" : contentId)+
                "--authContentType:" + authContentType+
                "--authPlayBack:" + (authPlayBack == null ?"" : authPlayBack));

        // Arguments go to PRODRM_auth_content in the same order they arrive.
        Result<String> res = DRMClientJNI.getInstance().PRODRM_auth_content(authPath, authRequest, contentId, authContentType, authPlayBack);
        // The native response string in res.data is logged in full.
        Logger.error("ProDRMAgent", " authContent result:" + res.result + "--data:" + res.data);

        return res;
    }

    /**
     * 获取授权后的路径串
     */
    @Override
    public String getDataSource(String nexturl, String currenturl, String usn, String contentid) {
        String res = null;
        // Nulls become empty strings so that parsing and logging never see null; currenturl and
        // usn are only logged, and usn is masked.
        if (nexturl == null) {
            nexturl = "";
        }
        if(currenturl == null) {
            currenturl = "";
        }
        if (usn == null ) {
            usn = "";
        }
        if(contentid == null) {
            contentid = "";
        }
        res = nexturl;
        Logger.error("ProDRMAgent", "getDataSource(path,userId,userToken,contentId) start!  path = " + nexturl + ",userId = " + currenturl + ",userToken = " + (usn.isEmpty() ? "" : "***") + ",contentId = " + contentid);

        try {
            Uri uri = Uri.parse(nexturl);
            String uriScheme =uri.getScheme();
            Logger.debug("ProDRMAgent", "uriScheme = "+uriScheme);
            // No scheme means a local path, rewritten through buildLocalTsUrl. Every rewritten URL
            // consumes a new session number.
            if (uriScheme == null) {
                String path = uri.getPath();
                if(path == null) {
                    res = nexturl;
                } else {
                    res = UrlUtils.buildLocalTsUrl(ProgramManager.getSessionNo(), contentid, nexturl);
                    Logger.info("ProDRMAgent", "------------ getDataSource local path ------------");
                }
                Logger.error("ProDRMAgent", "getDataSource(url) end!  path = " + res);
                return res;
            }

            String pathSegment;
            switch (uriScheme) {
                case "http":
                    pathSegment = uri.getPath();
                    if (pathSegment == null) {
                        res = nexturl;
                    } else {
                        if (uri.getPath().endsWith(".ts")) {
                            res = UrlUtils.buildTsUrl(ProgramManager.getSessionNo(), contentid, nexturl);
                            Logger.info("ProDRMAgent", "------------ getDataSource TS path ------------");
                        } else {
                            res = UrlUtils.buildOtherUrl(ProgramManager.getSessionNo(), contentid, nexturl);
                            Logger.info("ProDRMAgent", "------------ getDataSource http ------------");
                        }
                    }
                    break;

                // The SessionStream opens a local stream for this session, and the player is
                // pointed at that port on the local host.
                case "udp":
                    long sessionno = ProgramManager.getSessionNo();
                    int localPort = streamManager.open(sessionno, contentid, uri);
                    res = "udp://" + UrlUtils.getLocalHost() + ":" + localPort;
                    Logger.info("ProDRMAgent", "------------ getDataSource udp ------------");
                    break;

                // Other schemes, such as https, leave res equal to nexturl and draw no session
                // number.
                default:
                    Logger.info("ProDRMAgent", "------------ getDataSource unknow ------------");
                    break;
            }
        } catch (Exception e) {
            Logger.error("ProDRMAgent", "------------ getDataSource eee ------------" + e.getMessage());
            e.printStackTrace();
            // Any failure, including one from the URL builders or the stream open, reaches the
            // caller as an IllegalStateException carrying the message.
            throw new IllegalStateException("Catch Exception:"+e.getMessage());
        }

        Logger.error("ProDRMAgent", "getDataSource(url) end!  path = " + res);
        return res;
    }

    /**
     * 获取授权后的路径串
     */
    @Override
    public String getDataSource(String url){
        Logger.error("ProDRMAgent", "getDataSource(url) start!  path = " + url);
        // User, current URL and content id are passed as empty strings, so the built URLs carry an
        // empty content id.
        return getDataSource(url, "", "", "");
    }

    /**
     * 停止流
     * @param localhostPath
     */
    @Override
    public void stopDataSource(String localhostPath){
        Result<Object> res;
        // A non-empty path passes its URL port to streamManager.stop; otherwise stopAll() is
        // called. Either way, the native program is then freed with a null id.
        if(localhostPath != null && !localhostPath.equals("")) {
            Uri parse = Uri.parse(localhostPath);
            Logger.error("ProDRMAgent", "stopDataSource localhostPath:"+localhostPath+" start");
            streamManager.stop(parse.getPort());
            Logger.error("ProDRMAgent", "stopDataSource localhostPath:"+localhostPath+" end");
        } else {
            Logger.error("ProDRMAgent", "stopDataSource localhostPath == null start");
            streamManager.stopAll();
            Logger.error("ProDRMAgent", "stopDataSource localhostPath == null end");
        }
        res = DRMClientJNI.getInstance().PRODRM_free_program(null);
        Logger.error("ProDRMAgent", "------------ PRODRM_free_program  res = " + res.result);
    }

    /**
     * 初始化
     * @return 结果返回码
     */
    @Override
    public Result<Object> init(String usn, String devid){
        return init(usn, devid, null);
    }

    /**
     * 初始化
     * @param sandBoxDir 沙箱目录（可选）
     * @return 结果返回码
     */
    @Override
    public Result<Object> init(String usn, String devid, String sandBoxDir){
        Result<Object> res = null;
        if(sandBoxDir == null) {
            // Both branches reach DRMClientJNI.initWithSandbox, which tries registration up to
            // three times.
            res = jniClient.init(usn, devid);
        } else {
            res = jniClient.initWithSandbox(usn, devid, sandBoxDir);
        }
        Logger.error("ProDRMAgent", " init  start!  url = " + usn + ",terminalId = " + devid + ",sandBoxFilesDir = " + sandBoxDir);
        Logger.error("ProDRMAgent", " version: " + getVersion());

        // A failed native init is only logged; the proxy is still started, and the failing result
        // is returned unless the port check below replaces it.
        if (res == null || res.result != 0){
            Logger.error("ProDRMAgent", " init  error res ");
        }
        // On the first call, startProxy() starts the proxy thread and returns currentPort at once.
        // Binding happens on that thread, so the port can still move up from 38090 afterwards.
        int port = proxyController.startProxy();
        // A non-positive port is folded into an error code that replaces the native result: port
        // -3 gives 0x06000000 + 3 = 0x06000003.
        if(port <= 0){
            Logger.error("ProDRMAgent", " init  end! port <= 0 ");
            res = new Result<Object>(0x06000000 + (-port), null);
        } else {
            Logger.error("ProDRMAgent", " init  end! ");
        }
        return res;
    }

    /**
     * 反初始化
     * @return 结果返回码
     */
    @Override
    public Result<Object> unInit(){
        // Returns OK without calling native code; nothing here stops the proxy or any stream.
        return new Result<Object>(0, null);
    }

    /**
     * 上传日志
     * @return 结果返回码
     */
    @Override
    public Result<Object> PRODRM_UploadLog(){
        return DRMClientJNI.getInstance().PRODRM_UploadLog();
    }

    /**
     * 导出日志
     * @return 结果返回码
     */
    @Override
    public Result<Object> PRODRM_ExportLog(String filePath){
        return DRMClientJNI.getInstance().PRODRM_ExportLog(filePath);
    }

    @Override
    public String getVersion(){
        // Puts the Java tag and the native version on two lines; a null native data prints as
        // "null".
        return VERSION_TAG + "\n" + DRMClientJNI.getInstance().PRODRM_GetVersion().data;
    }
}
