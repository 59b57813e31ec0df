package com.selnonex.drm;

import android.net.Uri;

/**
 * A per-session stream opened by session number, file name and address, and stopped by the
 * local port that open answered.
 */
public interface SessionStream {

    int open(long sessionNo, String fileName, Uri url);

    int stop(int port);

    int stopAll();
}
