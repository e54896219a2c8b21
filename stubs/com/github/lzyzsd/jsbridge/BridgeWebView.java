/*
 * Stand-in for the JsBridge library's BridgeWebView, which no registry here serves; own code
 * written from its callers. The page calls NativeBridge.send(handlerName, data, callbackId); the
 * handler registered under that name (else the default one) runs on the main thread, and its
 * CallBackFunction answers the page with bridgeCallback(callbackId, reply).
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The page reaches this stub through a JavaScript interface named NativeBridge, while the
        // JsBridge library passes messages through its injected script and intercepted URL loads.
        addJavascriptInterface(this, "NativeBridge");
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    @JavascriptInterface
    public void send(String handlerName, String data, String callbackId) {
        mainHandler.post(() -> {
            BridgeHandler handler = handlers.containsKey(handlerName) ? handlers.get(handlerName) : defaultHandler;
            if (handler != null) {
                handler.handler(data, reply -> mainHandler.post(() -> evaluateJavascript("javascript:bridgeCallback("
                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(reply) + ")", null)));
            }
        });
    }
}
