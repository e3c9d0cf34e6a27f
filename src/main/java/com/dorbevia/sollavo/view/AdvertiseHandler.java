/*
 * Wraps an off-screen WebView that loads a page and tracks whether it is open, using three flags:
 * _closed, _pageLoaded and _error. load enables JavaScript, starts the request and schedules a
 * hide after the advertise_timer delay. The WebViewClient drives the rest: a finished page calls
 * show, an error calls hide, and each page start arms a check that hides if that page has not
 * finished within the advertise_timeout delay. show and hide only flip _closed, and an error
 * blocks show from then on.
 */
package com.dorbevia.sollavo.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevia.sollavo.avoriaz.R;

public class AdvertiseHandler {

    private Activity _activity;

    private WebView _webView;

    private int _timeout;

    private int _timer;

    private boolean _closed;

    private boolean _pageLoaded;

    private boolean _error;

    public AdvertiseHandler(Activity activity) {

        this._activity = activity;

        _webView = new WebView(activity);

        _closed = true;

        _pageLoaded = false;

        _error = false;

        // Both values go to Handler.postDelayed, so they are milliseconds; Integer.parseInt throws
        // NumberFormatException if either resource string is not a plain integer.
        _timeout = Integer.parseInt(activity.getString(R.string.advertise_timeout));

        _timer = Integer.parseInt(activity.getString(R.string.advertise_timer));

        if (_webView != null) {

            _webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(view, url);

                    _pageLoaded = true;

                    // Runs after every finished page, redirects included; the _closed check in
                    // show keeps repeated calls from doing anything.
                    AdvertiseHandler.this.show();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    super.onPageStarted(view, url, favicon);

                    // A new page, or a redirect, is not loaded until its own onPageFinished.
                    _pageLoaded = false;

                    // new Handler() posts to the calling thread's looper. Example: with a timeout
                    // of 5000 and the page finishing after 3000 ms, _pageLoaded is true when the
                    // check runs and nothing happens; if it has not finished by 5000 ms, hide
                    // runs.
                    new Handler().postDelayed(new Runnable() {

                        public void run() {

                            if (false == _pageLoaded) {

                                AdvertiseHandler.this.hide();
                            }
                        }
                    }, _timeout);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                    super.onReceivedError(view, errorCode, description, failingUrl);

                    _error = true;

                    _pageLoaded = false;

                    view.stopLoading();

                    // Nothing in this class clears _error, so after any load error show no longer
                    // reopens, even if a later page finishes.
                    AdvertiseHandler.this.hide();
                }
            });
        }
    }

    public void show(){

        // Opens only from the closed state and only while no error has been seen, so calling show
        // twice has no further effect.
        if (_closed && !_error){

            _closed = false;

            //TODO: Manage visibility
        }
    }

    public void hide(){

        // The mirror guard to show: hiding an already closed handler does nothing.
        if (!_closed){

            _closed = true;

            //TODO: Manage visibility
        }
    }

    public void load(String url, String interfaceName) {

        if (_webView != null) {

            //TODO: WebView client set in the constructor when page is loaded call show() method
            _webView.getSettings().setDefaultTextEncodingName("utf-8");
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.loadUrl(url);

            // Hides after the fixed timer whether or not the page loaded, so an ad that opened is
            // closed after _timer milliseconds.
            new Handler().postDelayed(new Runnable() {

                public void run() {

                    hide();
                }
            }, _timer);
        }
    }

}
