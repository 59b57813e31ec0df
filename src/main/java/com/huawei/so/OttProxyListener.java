/*
 * Empty interface for the object registered through OTTProxy.setListener.
 */
package com.huawei.so;

public interface OttProxyListener {
}
