package com.huawei.PEPlayerInterface;

/**
 * A segment download report from the engine.
 */
public class PESegDownInfo {
}
