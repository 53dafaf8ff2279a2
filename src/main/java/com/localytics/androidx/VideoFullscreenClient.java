/*
 * Moves a WebView's fullscreen video view into a container and back. Showing hides the content
 * view, adds the supplied FrameLayout to the container and hooks the end of playback; hiding
 * reverses this. The end is caught by MediaPlayer listeners on a native VideoView or by injected
 * JavaScript calling back through "ll_VideoView". The show and hide methods share the flag, layout
 * and callback fields.
 */
package com.localytics.androidx;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

class VideoFullscreenClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private View contentView;
    private boolean inFullscreen;

    private FrameLayout fullscreenLayout;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private ViewGroup containerView;
    private WebView webView;

    VideoFullscreenClient(View contentView, ViewGroup containerView, WebView webView) {
        this.contentView = contentView;
        this.containerView = containerView;
        this.webView = webView;
        // Registers this object under the name the injected script calls, so notifyVideoEnd is
        // reachable from page JavaScript.
        webView.addJavascriptInterface(this, "ll_VideoView");
        inFullscreen = false;
    }

    @Override
    public void onHideCustomView() {
        // Repeated hides, such as one from the system and one from playback end, do nothing once
        // the flag is cleared.
        if (inFullscreen) {
            (containerView).setVisibility(View.INVISIBLE);
            containerView.removeView(fullscreenLayout);

            if (contentView != null)
                contentView.setVisibility(View.VISIBLE);

            // Callbacks whose class name contains ".chromium." are not notified; others are told
            // the view is hidden.
            if (customViewCallback != null && !(customViewCallback.getClass().getName().contains(".chromium.")))
                customViewCallback.onCustomViewHidden();

            inFullscreen = false;
            fullscreenLayout = null;
            customViewCallback = null;
        }
    }

    @Override
    public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
        // Views that are not FrameLayouts are ignored, leaving fullscreen state unchanged and the
        // callback unstored.
        if (paramView instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) paramView;
            View videoView = frameLayout.getFocusedChild();

            inFullscreen = true;
            fullscreenLayout = frameLayout;
            customViewCallback = paramCustomViewCallback;

            if (contentView != null)
                contentView.setVisibility(View.INVISIBLE);

            containerView.addView(fullscreenLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            containerView.setVisibility(View.VISIBLE);

            // Check to see if this view FrameLayout is holding a native VideoView or HTML5 <video>
            if (videoView instanceof VideoView) {
                VideoView view = (VideoView) videoView;
                view.setOnPreparedListener(this);
                view.setOnCompletionListener(this);
                view.setOnErrorListener(this);
            } else if (this.webView != null && this.webView.getSettings().getJavaScriptEnabled() && videoView instanceof SurfaceView) {
                this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                String url = "javascript:";
                url += "var _ytrp_html5_video_last;";
                url += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                url += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                url += "_ytrp_html5_video_last = _ytrp_html5_video;";
                url += "function _ytrp_html5_video_ended() {";
                url += "ll_VideoView.notifyVideoEnd();";
                url += "}";
                url += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                url += "}";

                this.webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @JavascriptInterface
    public void notifyVideoEnd() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                onHideCustomView();
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }
}
