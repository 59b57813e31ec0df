package com.huawei.PEPlayerInterface;

/**
 * The CDN that serves the stream.
 */
public class PECdnInfo {
}
