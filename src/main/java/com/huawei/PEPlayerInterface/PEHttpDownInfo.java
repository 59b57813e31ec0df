package com.huawei.PEPlayerInterface;

/**
 * An HTTP download report from the engine.
 */
public class PEHttpDownInfo {
}
