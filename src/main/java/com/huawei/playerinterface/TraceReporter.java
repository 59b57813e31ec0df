/*
 * Formats player events into comma-separated trace records and passes each one to
 * DmpBase.writeEventTrace under a single trace tag. The constructor opens the event trace for that
 * tag and stopTrace closes it; both check the started flag under startLock, so the trace is not
 * opened or closed twice in a row. traceEvent is the only entry point for records: it ignores
 * events while the player is not running, and otherwise builds the record for the given event
 * type, mostly from a playback position, an uptime stamp and values supplied by the caller.
 * Buffer-length and CPU/memory samples are collected across calls and written as one batched
 * record on every tenth sample, or sooner when the caller forces a flush.
 */
package com.huawei.playerinterface;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.player.dmpbase.CallerLogger;
import com.huawei.player.dmpbase.DmpBase;
import com.huawei.playerinterface.config.InfoKey;
import com.huawei.playerinterface.config.PlaybackState;
import com.huawei.playerinterface.config.PlayerAttribute;

import java.nio.charset.Charset;

public class TraceReporter {
    /**
     * Tag passed to every DmpBase trace call, so the start, write and stop calls all refer to the
     * same trace.
     */
    private String traceTag;

    /**
     * Shared playback state, read on each event for the status, play mode, DRM settings, URLs and
     * content info.
     */
    private PlaybackState playbackState;

    /**
     * Per-instance flag, guarded by startLock, that stops DmpBase.startEventTrace or
     * stopEventTrace from being called twice in a row.
     */
    private boolean started = false;

    private Object startLock = new Object();

    /**
     * Serialises the read-append-flush sequence on bufferReport and bufferCount. The CPU/memory
     * accumulators do not use this lock.
     */
    private Object bufferLock = new Object();

    /**
     * Semicolon-separated buffer lengths waiting to be flushed. It is replaced with a new builder
     * after each write.
     */
    private StringBuilder bufferReport = new StringBuilder();

    /**
     * The three builders below each hold one semicolon-terminated sample per TRACE_EVENT_CPU_MEM
     * call until the next flush.
     */
    private StringBuilder cpuUsages = new StringBuilder();

    private StringBuilder freeMemoryShares = new StringBuilder();

    private StringBuilder gpuUsages = new StringBuilder();

    /**
     * Buffer samples counted since the last flush. It is reset to 0 when a batch is written.
     */
    private int bufferCount = 0;

    private int cpuMemCount = 0;

    /**
     * Makes TRACE_EVENT_MEDIA_INFO write at most once per instance, because it is cleared only
     * when the object is constructed.
     */
    private boolean mediaInfoReported = false;

    private PlayerLogic player = null;

    /**
     * Opens the trace as soon as the reporter is built, so callers can use traceEvent right away.
     * The check on started keeps the open to a single call.
     */
    public TraceReporter(PlayerLogic playerLogic, PlaybackState state, String tag){
        playbackState = state;
        traceTag = tag;
        player = playerLogic;
        mediaInfoReported = false;
        synchronized (startLock) {
            if (!started) {
                CallerLogger.debug("TraceReporter", "start event trace.");
                DmpBase.startEventTrace(tag);
                CallerLogger.debug("TraceReporter", "start event trace ok.");
                started = true;
            }
        }
    }

    /**
     * Closes the trace only if this instance opened it and has not already closed it, so calling
     * this more than once does nothing extra.
     */
    public void stopTrace(){
        synchronized (startLock) {
            if (started) {
                CallerLogger.debug("TraceReporter", "stop event trace.");
                DmpBase.stopEventTrace(traceTag);
                CallerLogger.debug("TraceReporter", "stop event trace ok.");
                started = false;
            }
        }
    }

    /**
     * Builds a comma-separated value for the event and writes it under event.getKey(). values
     * holds event-specific arguments that the chosen case reads by index; cases that index it
     * expect the caller to supply enough entries. Nothing is written while the player is not
     * running.
     */
    public void traceEvent(TraceEvent event, Object[] values){
        int playbackStatus = this.playbackState.getStatus();

        String value = null;
        StringBuilder sb = new StringBuilder();
        // The status and the builder are set up before this check, but nothing is written or
        // logged for a stopped player.
        if (!player.isRunning()) {
            return;
        }

        switch (event){
            case TRACE_EVENT_TYPE_BEGIN:
                int reportedPlayMode;
                // Converts the state's play mode to the reported code: 0 becomes 1, 1 becomes 2,
                // and any other value becomes 0.
                switch(playbackState.getPlayMode()){
                    case 0:
                        reportedPlayMode = 1;
                        break;
                    case 1:
                        reportedPlayMode = 2;
                        break;
                    default:
                        reportedPlayMode = 0;
                        break;
                }
                // The BEGIN record has these fields in order: subscriber id, device uid, physical
                // id, content code, model, hardware, uptime, Base64 URL, play mode, player
                // version, Base64 content name, a constant 0, DRM type, package name, client type
                // and OS release. A null object is written as the text "null".
                Object subscriberId = DmpBase.getGlobalConfig("apigw_para.subscriber_id");
                sb.append(subscriberId + ",");
                String devuid = DmpBase.getDevUid();
                sb.append(devuid + ",");
                Object phyid = DmpBase.getGlobalConfig("apigw_para.physical_id");
                sb.append(phyid + ",");
                Object channelId = playbackState.getInfo(InfoKey.SET_CONTENT_CODE);
                sb.append(channelId + ",");
                String phoneModel = Build.MODEL;
                sb.append(phoneModel + ",");
                String hardware = Build.HARDWARE;
                sb.append(hardware + ",");
                long boottime = DmpBase.getUpTime();
                sb.append(boottime + ",");
                // When the DRM type is 1, the DRM URL is reported instead of the play URL.
                String url = (playbackState.getDrmType() == 1)? playbackState.getDrmUrl() : playbackState.getPlayUrl();
                // A null URL leaves the field empty, so later fields keep their places.
                if (url != null) {
                    // NO_WRAP keeps the Base64 text on one line, so it cannot add line breaks
                    // inside the comma-separated record.
                    String encodedUrl = Base64.encodeToString(url.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                    sb.append(encodedUrl + ",");
                } else {
                    sb.append(",");
                }
                sb.append(reportedPlayMode + ",");
                String playerVersion = DmpBase.getPlayerVersion();
                sb.append(playerVersion + ",");
                String proName = (String)playbackState.getInfo(InfoKey.SET_CONTENT_NAME);
                // A null or empty content name is replaced with "NULL" before encoding, so this
                // field is never empty.
                if (TextUtils.isEmpty(proName)) {
                    proName = "NULL";
                }
                proName = Base64.encodeToString(proName.getBytes(Charset.forName("UTF-8")),Base64.NO_WRAP);
                sb.append(proName + ",");
                sb.append("0,");
                int drm_type = playbackState.getDrmType();
                sb.append(drm_type + ",");

                Context context = player.getContext();
                ApplicationInfo appinfo = context.getApplicationInfo();
                String packageName;
                packageName = appinfo.packageName;
                sb.append(packageName + ",");

                String clientType = "Android";
                UiModeManager uiModeManager = (UiModeManager) player.getContext().getSystemService(Context.UI_MODE_SERVICE);
                // Reports "Android TV" only when the UI mode type is television. Every other mode
                // keeps "Android".
                if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                {
                    clientType = "Android TV";
                }
                sb.append(clientType + ",");

                String systemVersion = Build.VERSION.RELEASE;
                // The last field has no trailing comma.
                sb.append(systemVersion);
                value = sb.toString();
                CallerLogger.debug("TraceReporter", "TRACE_EVENT_TYPE_BEGIN write event trace.");
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                CallerLogger.debug("TraceReporter", "TRACE_EVENT_TYPE_BEGIN write event trace ok.");
                break;
            case TRACE_EVENT_BANDWIDTH_CHANGE:
                // Most records begin with a time field. When the status is neither 0 nor 3 this is
                // the duration; otherwise it is the current playback position. The same test
                // appears in every position-based case below.
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[0] + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_BITRATE_RANGE:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[0] + ",");
                sb.append(values[1]);
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_PLAY_SPEED:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[0]);
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_TYPE_BUFFER:
                Object bufferLenObj;
                synchronized (this.bufferLock) {
                    // If the buffer length attribute is null, the method returns without counting,
                    // so a missing value does not move the batch toward its flush.
                    bufferLenObj = this.player.getAttribute(PlayerAttribute.BUFFER_LENTH);
                    if (bufferLenObj == null) {
                        return;
                    }
                    int bufferLen = (Integer) bufferLenObj;
                    // Collect samples and flush every 10th one, or when forced by values[0] == 1
                    if (++bufferCount >= 10 || (Integer) values[0] == 1) {
                        bufferCount = 0;
                        // The flushing sample is appended without a separator, so the batch has no
                        // trailing ';'. For example, nine calls with 500 followed by a tenth with
                        // 600 write "500;500;500;500;500;500;500;500;500;600".
                        bufferReport.append(bufferLen);

                        value = bufferReport.toString();
                        DmpBase.writeEventTrace(this.traceTag,event.getKey(), value);
                        // The accumulator is replaced rather than cleared, so the next batch
                        // starts empty.
                        bufferReport = new StringBuilder();
                    } else {
                        bufferReport.append(bufferLen + ";");
                        // Returns early so that no record is written and no debug log is made for
                        // samples that are only accumulated.
                        return;
                    }
                }
                break;
            case TRACE_EVENT_SUSPEND:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_RESUME:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_SMOOTH_SWITCH_BANDWIDTH:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[0] + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_FOV_QUALITY_CHANGE:
                // This record puts the first caller value before the time field, unlike the other
                // position-based records.
                sb.append(values[0] + ",");
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[1]);
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_SEEK:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_SWITCH_BANDWIDTH:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                // The bitrate is taken from the playback state's designated-bitrate info, not from
                // values.
                Object bitrate = playbackState.getInfo(InfoKey.DESIGNATED_BITRATE);
                sb.append(bitrate + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_ON_EERROR:
                // Both values must be Integers, because they are unboxed to look up the error
                // description. The raw values, the description and the uptime then form the
                // record.
                int errorType = (Integer) values[0];
                int errorCode = (Integer) values[1];
                String errorInfo = PlayerLogic.describeError(errorType, errorCode, 1, null);
                sb.append(values[0] + ",");
                sb.append(values[1] + ",");
                sb.append(errorInfo + ",");
                long lastTime = DmpBase.getUpTime();
                sb.append(lastTime);
                value = sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_CPU_MEM:
                // Collect samples and flush every 10th one, or when forced by values[0] == 1
                if (++cpuMemCount >= 10 || (Integer) values[0] == 1) {
                    cpuMemCount = 0;
                    // The free memory share is a whole percentage: free memory times 100, divided
                    // by total, then truncated. For example, 512 free of 2048 total gives 25. Both
                    // branches take the same sample; only the flush branch goes on to write.
                    int freeMemoryShare = (int) (DmpBase.getFreeMemory() * 100.0F / DmpBase.getTotalMemory());
                    freeMemoryShares.append(freeMemoryShare + ";");
                    cpuUsages.append(DmpBase.getCpuUsage()+ ";");
                    gpuUsages.append(DmpBase.getGpuUsage() + ";");
                } else {
                    int freeMemoryShare = (int) (DmpBase.getFreeMemory() * 100.0F / DmpBase.getTotalMemory());
                    freeMemoryShares.append(freeMemoryShare + ";");
                    cpuUsages.append(DmpBase.getCpuUsage()+ ";");
                    gpuUsages.append(DmpBase.getGpuUsage() + ";");
                    return;
                }
                // Each builder holds at least the sample just appended, so removing the last
                // character safely drops the trailing ';'. The fields are CPU list, free memory
                // list, a constant 0, and GPU list.
                sb.append(cpuUsages.substring(0, cpuUsages.length() -1) + ",");
                sb.append(freeMemoryShares.substring(0, freeMemoryShares.length() -1) + ",");
                sb.append("0");
                sb.append(",");
                sb.append(gpuUsages.substring(0, gpuUsages.length() -1));

                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag,event.getKey(), value);
                // New builders start the next batch. The counter was already reset above.
                freeMemoryShares = new StringBuilder();
                cpuUsages = new StringBuilder();
                gpuUsages = new StringBuilder();

                break;
            case TRACE_EVENT_TYPE_END:
                int endtype = playbackState.getEndType();
                // A positive end type is reported as 2, and zero or a negative end type as 1,
                // followed by the uptime.
                int value_end = endtype > 0 ? 2 : 1;
                String time = String.valueOf(DmpBase.getUpTime());
                value =  value_end + "," + time;
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_NETWORK_CHANGE:
                long time_network = DmpBase.getUpTime();
                sb.append(time_network + ",");
                sb.append(values[0]);
                value = sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_SWITCH_AUDIO:
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[0] + ",");
                sb.append(values[1] + ",");
                sb.append("0");
                value = sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_SWITCH_SBUTITLE:
                sb.append(DmpBase.getUpTime() + ",");
                sb.append(values[0] + ",");
                sb.append(values[1] + ",");
                sb.append("0");
                value = sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_RENDER_FPS:
                sb.append(values[0]);
                value = sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_PAUSE:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_PLAY:
                if (playbackStatus != 0 && playbackStatus != 3) {
                    sb.append(this.player.getDuration() + ",");
                } else {
                    sb.append(this.player.getCurrentPosition() + ",");
                }
                sb.append(DmpBase.getUpTime() + ",");
                sb.append("0");
                value =  sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            case TRACE_EVENT_MEDIA_INFO:
                // A repeat call writes nothing and leaves value null, so no debug line is logged
                // either.
                if (mediaInfoReported) {
                    break;
                }
                mediaInfoReported = true;
                sb.append(playbackStatus + ",");
                // The media duration is divided by 1000 and reported only for statuses 0, 3 and 2.
                // Any other status reports 0.
                if (playbackStatus == 0 || playbackStatus == 3 || playbackStatus == 2) {
                    sb.append((playbackState.getMediaDuration() / 1000) + ",");
                } else {
                    sb.append("0,");
                }
                sb.append(values[0] + ",");
                int[] bitrates = (int[])player.getAttribute(PlayerAttribute.MEDIA_BITRATES);
                StringBuilder bitrateBuilder = new StringBuilder();
                String bitrateList = "";
                // The bitrates are joined with ';' and the trailing separator is removed. A null
                // or empty array leaves the last field empty, so the record ends with a comma
                // after values[0].
                if (bitrates !=null ) {
                    for(int bt : bitrates ) {
                        bitrateBuilder.append(bt + ";");
                    }
                }
                if (bitrateBuilder.length()>0) {
                    bitrateList = bitrateBuilder.substring(0,bitrateBuilder.length() - 1);
                }
                sb.append(bitrateList);

                value = sb.toString();
                DmpBase.writeEventTrace(this.traceTag, event.getKey(), value);
                break;
            default:
                break;
        }
        // value stays null for event types with no case and for repeated media info calls, so
        // those produce no debug output.
        if (value != null) {
            CallerLogger.debug("TraceReporter", event.toString() + " key:" + event.getKey() + " value:" + value);
        }
    }
}
