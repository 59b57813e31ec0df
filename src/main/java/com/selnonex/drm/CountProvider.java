package com.selnonex.drm;

/**
 * Starts a local server and answers the port it serves on.
 */
public interface CountProvider {

    int startProxy();

}
