package com.selnonex.drm;

import android.net.Uri;

/**
 * A per-session stream opened by session number, file name and address.
 */
public interface SessionStream {

    int open(long sessionNo, String fileName, Uri url);

    int read(int len);

    int available();
}
