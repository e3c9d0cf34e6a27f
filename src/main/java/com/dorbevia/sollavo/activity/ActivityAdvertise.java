/*
 * Shows a web advertisement in a WebView and then opens the menu screen. onCreate reads the
 * timeout, display timer, URL and JavaScript interface name from string resources and calls load,
 * whose page callbacks drive show and hide. show reveals the page once it finishes without error.
 * hide runs on a load error, a page-start timeout, the display timer or the page's closeAdvertise
 * call; it opens ActivityMenu and finishes. The _closed, _pageLoaded and _error flags are shared
 * by these callbacks and decide which calls still act.
 */
package com.dorbevia.sollavo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorbevia.sollavo.avoriaz.R;

public class ActivityAdvertise extends Activity
{
	private WebView _webView;
	private boolean _closed;
	private boolean _pageLoaded;
	private boolean _error;
	private int _timeout;
	private int _timer;
	private String _url;
	private String _jsInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertise);

		_webView = (WebView) findViewById(R.id.webview_advertise);

		// _closed starts true so the first onPageFinished can pass show's check; it turns false
		// only while the ad is visible.
		_closed = true;
		_pageLoaded = false;
		_error = false;
		// Both values are milliseconds for postDelayed and must parse as integers, or onCreate
		// throws NumberFormatException.
		_timeout = Integer.parseInt(getString(R.string.advertise_timeout));
		_timer = Integer.parseInt(getString(R.string.advertise_timer));
		_url = getString(R.string.advertise_url);
		_jsInterface = getString(R.string.advertise_interface_js);

		if (_webView != null)
		{
			_webView.setWebViewClient(new WebViewClient() 
			{
				@Override
			    public void onPageFinished(WebView view, String url) 
				{
			        super.onPageFinished(view, url);
			        // The page is marked loaded before show, so a pending page-start timeout finds
			        // it set and leaves the ad up.
			        _pageLoaded = true;
			        show();
			    }

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) 
				{
					super.onPageStarted(view, url, favicon);
					_pageLoaded = false;

					// Each page start, a redirect too, arms its own timeout. If no onPageFinished
					// has set _pageLoaded again within _timeout ms, the ad is dropped and the menu opens.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{    
							if (_pageLoaded == false)
							{
								hide();
							}
						}
					}, _timeout);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) 
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					// _error blocks any later show, so a page that reports an error and then
					// finishes is never revealed.
					_error = true;
					_pageLoaded = false;
					view.stopLoading();
					hide();
				}
			});

			load(_url, _jsInterface);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void show()
	{
		// A second onPageFinished, from a redirect for example, finds _closed false and does
		// nothing.
		if (_closed && !_error)
		{
			_closed = false;
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (_webView != null) 
					{
						_webView.setVisibility(View.VISIBLE);
						_webView.bringToFront();
					}
				}
			});
		}
	}

	public void hide()
	{
		// This runs when the ad is shown, or when it never loaded, and only once: after the screen
		// is finishing, later calls from the timeout, the timer or the page's close button do nothing.
		if ((!_closed || !_pageLoaded) && !isFinishing())
		{
			_closed = true;
			// Posted to the UI thread because closeAdvertise is called from the page's JavaScript,
			// which WebView delivers off the main thread.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (_webView != null) 
					{
						_webView.setVisibility(View.GONE);
					}

					Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}

	public void load(String url, String interfaceName)
	{
		if (_webView != null)
		{
			_webView.getSettings().setDefaultTextEncodingName("utf-8");
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.loadUrl(url);
			// The page reaches closeAdvertise under the name held in _jsInterface.
			_webView.addJavascriptInterface(new JavaScriptInterface(this), interfaceName);
    
			// This timer starts with the load, not when the ad appears, so the screen closes
			// _timer ms after load whether or not the ad is shown. For example, with a timer of
			// 5000 and the page finishing at 2000, the ad stays up about 3000 ms.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					hide();
				}
			}, _timer);
		}
	}

	/**
	 * Exposed to the page's JavaScript; its one annotated method lets the ad close itself through
	 * hide.
	 */
	public class JavaScriptInterface
	{
		private Context _context;

		/** Instantiate the interface and set the context */
		public JavaScriptInterface(Context context)
		{
			_context = context;
		}

		@JavascriptInterface
		public void closeAdvertise()
		{
			Toast.makeText(_context, "Clic on close button", Toast.LENGTH_LONG).show();
			hide();
		}
	}
}
