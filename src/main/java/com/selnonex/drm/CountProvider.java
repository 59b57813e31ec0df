package com.selnonex.drm;

/**
 * Supplies a single integer count; the shown code never calls it.
 */
public interface CountProvider {

    int count();

}
