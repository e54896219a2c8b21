/*
 * Stand-in for the JsBridge library's DefaultHandler: runs for a name that has no handler, and
 * does nothing.
 */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
    }
}
