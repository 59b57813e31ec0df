/*
 * Carries a status code and an optional payload for agent and native calls. OK is zero, and the
 * error codes fall in two blocks, 0x3000xxxx and 0x4000xxxx. Callers such as ProDRMAgent.init and
 * DRMClientJNI.initWithSandbox compare result against these values directly.
 */
package com.selnonex.drm;

public class Result<T> {
    /**
     * Zero means success; ProDRMAgent.init tests result != 0 rather than using this name.
     */
    final public static int OK = 0;
    /**
     * Start of the 0x3000xxxx block; no codes are defined for 0x30000006 or 0x3000000A.
     */
    final public static int ERR_DRM_INVALID_DATA =                  0x30000000;  //无效KEY或非法操作
    /**
     * One of the three codes that make initWithSandbox call PRODRM_register.
     */
    final public static int ERR_DRM_NOTEXIST =                      0x30000001;  //示证不存在
    final public static int ERR_DRM_SERVER_INNER =                  0x30000002;  //服务器内部错误
    final public static int ERR_DRM_DECRYPT_FAILED =                0x30000003;  //解密失败
    final public static int ERR_DRM_CONTENT_INVALID =               0x30000004;  //内容被篡改
    final public static int ERR_DRM_SECURITY_DATA =                 0x30000005;  //获取安全数据错误
    final public static int ERR_DRM_NOOPERATOR =                    0x30000007;  //无效商家标识
    final public static int ERR_DRM_TERMINALHASH =                  0x30000008;
    final public static int ERR_DRM_BUSINESS =                      0x30000009;  //授权信息无效或失败
    final public static int ERR_DRM_NOENTITLE =                     0x3000000B;  //权证无效
    final public static int ERR_DRM_SNVERSION =                     0x3000000C;  //商家版本号不一致

    /**
     * Start of the 0x4000xxxx block, whose defined values have gaps between them.
     */
    final public static int ERR_DRMCLIENT_COMMFAILED =              0x40000001;  //通信失败
    final public static int ERR_DRMCLIENT_COMMTIMEOUT =             0x40000002;  //通信超时
    final public static int ERR_DRMCLIENT_MACFAILED =               0x40000003;  //校验MAC失败
    final public static int ERR_DRMCLIENT_ALIVEINDEX =              0x40000004;  //AliveIndex比上次短
    final public static int ERR_DRMCLIENT_UNINIT =                  0x40000005;  //未初始化
    /**
     * Also triggers registration retries in initWithSandbox.
     */
    final public static int ERR_DRMCLIENT_UNREG =                   0x40000006;  //未注册
    final public static int ERR_DRMCLIENT_BAN_REG  =                0x40000007;  //终端被禁止注册
    final public static int ERR_DRMCLIENT_EXCEED_DESCRAMBLING = 0x40000008;  // 加扰超出并发路数
    final public static int ERR_DRMCLIENT_PARAM =                   0x40000010;  //传入参数无效
    final public static int ERR_DRMCLIENT_INCOMM =                  0x40000011;  //模块正在通信
    final public static int ERR_DRMCLIENT_INVALID_DATA =            0x40000014;  //无效数据
    final public static int ERR_DRMCLIENT_INVALID_HANDLE =          0x40000015;  //无效句柄
    final public static int ERR_DRMCLIENT_NOTSUPPORT_ALGO =         0x40000016;  //解密算法非法
    final public static int ERR_DRMCLIENT_DECRYPT_FAILED =          0x40000017;  //解密失败
    final public static int ERR_DRMCLIENT_NOROOM =                  0x40000018;  //空间不足
    final public static int ERR_DRMCLIENT_DEVIECE_EXCEPTION = 0x40000019;  // 设备异常
    final public static int ERR_DRMCLIENT_CREATETASK =              0x40000020;  //创建任务失败
    final public static int ERR_DRMCLIENT_EXPIRED =                 0x40000022;  //已过期
    final public static int ERR_DRMCLIENT_DEVIECE_NOTAVAILABLE  =   0x40000023;  //设备不可用
    /**
     * The third code that triggers registration retries in initWithSandbox.
     */
    final public static int ERR_DRMCLIENT_NEEDREREG =               0x40000024;  //需要重新注册
    final public static int ERR_DRMCLIENT_ENTITLE_EXPIRED =         0x40000025;  //授权过期
    final public static int ERR_DRMCLIENT_SN_NOT_MATCH =            0x40000030;  //SN不匹配
    final public static int ERR_DRMCLIENT_RDWT_SANDBOX_ERROR =      0x40000031;  //沙箱读写错误
    final public static int ERR_DRMCLIENT_RDWT_SDCARD_ERROR =       0x40000032;  //SD卡读写错误
    final public static int ERR_DRMCLIENT_DOWNLOAD_FAILED =         0x40000060;  //下载失败
    final public static int ERR_DRMCLIENT_CATCH_EXCEPTION =         0x40000061;  //catch了一个未知异常或错误

    /**
     * Compare by value: 0x40000037 falls inside the 0x4000xxxx block.
     */
    final public static int ERR_DRM_IN_RESCUE_MODE =                0x40000037;  //应用执行救援模式

    final public static int ERR_DRMCLIENT_MEMORY_EXCEPTION =        0x40000063;  // 内存异常
    final public static int ERR_DRMCLIENT_NOT_SUPPORT_FILE =        0x40000064;  // 不支持的文件

    /**
     * Highest value in the 0x4000xxxx block, with all low 28 bits set.
     */
    final public static int ERR_DRMCLIENT_INVALID =                 0x4FFFFFFF;  // 鉴权失效

    /**
     * Payload typed by the call: String for authorisation and version, Long for MP4 reads, a
     * handle for contexts; ProDRMAgent builds its Object results with null data.
     */
    public T data = null;
    /**
     * Status code, 0 on success; public and mutable, like data.
     */
    public int result = 0;

    public Result(int result, T data){
        this.result = result;
        this.data = data;
    }
}
