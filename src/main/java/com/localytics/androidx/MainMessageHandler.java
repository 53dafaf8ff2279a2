/*
 * Bound to the constructing thread's looper, it loads into the held WebView the URL string carried
 * by messages with what code 2 and ignores other codes.
 */
package com.localytics.androidx;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

public class MainMessageHandler extends Handler {
    private WebView webView;

    public MainMessageHandler(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 2: // Load the url carried by the message
                    this.webView.loadUrl((String) msg.obj);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.getInstance().logException(Logger.LogLevel.ERROR, String.format("Main handler can't handle message %s", String.valueOf(msg.what)), e);
        }
    }
}
