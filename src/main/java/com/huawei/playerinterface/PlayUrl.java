package com.huawei.playerinterface;

/**
 * The URL a player was given to play.
 */
public class PlayUrl {
    /**
     * Package-private, so only code in this package can build or read it.
     */
    final String url;

    PlayUrl(String url) {
        this.url = url;
    }
}
