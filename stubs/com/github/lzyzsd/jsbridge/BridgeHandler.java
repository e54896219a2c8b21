/*
 * Stand-in for the JsBridge library's BridgeHandler: a native job the page calls by name.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
