package com.huawei.PEPlayerInterface;

/**
 * A bandwidth switch report from the engine.
 */
public class PEBWSwitchInfo {
}
