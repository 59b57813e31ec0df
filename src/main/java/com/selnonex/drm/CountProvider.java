package com.selnonex.drm;

/**
 * Supplies a single integer count.
 */
public interface CountProvider {

    int count();

}
