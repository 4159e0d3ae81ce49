/*
 * Shows a full-screen WebView with a thin loading bar over the Unity activity and closes it on the
 * back key. Open records the URL and builds the views on the UI thread. A WebChromeClient drives
 * the bar from load progress. onKeyDown tears the views down and tells Unity "close". The view,
 * the bar and the URL are static, so all instances share one web view.
 */
package com.rennonex.sc14.gametwist;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class WebViewPlugin extends Plugin
{
    private static WebView mWebView;
    private static ProgressBar mProgressBar;
    private static String mUrl;

    @Override
    public String GetUnityObjectName()
    {
        return "WebViewPluginManager";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // This acts only while a web view is open; otherwise the key is left for other handlers.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null)
        {	
        	mWebView.clearView();
        	ViewGroup vg = ((ViewGroup) mWebView.getParent());
        	vg.removeView(mWebView);
        	vg.removeView(mProgressBar);
        	// Nulling both fields marks the view as closed, which the progress callback and the
        	// next back press check.
        	mWebView = null;
        	mProgressBar = null;
        	UnitySendMessage("close");
        	// Returning true consumes the back press, so it does not also reach the activity.
        	return true;
        }

        return false;
    }

    public void Open(String url)
    {
        // The URL is stored before the work is posted, and run reads the field later. If Open is
        // called twice before the first Runnable runs, both load the second URL.
        mUrl = url;
        AndroidPlugin.CurrentActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	// remove webview if one already exists in order to use the latest url
            	if (mWebView != null) 
            	{
                	ViewGroup vg = ((ViewGroup) mWebView.getParent());
                	vg.removeView(mWebView);
                	vg.removeView(mProgressBar);
            	}
            	
            	mWebView = new WebView(AndroidPlugin.CurrentActivity);
            	
            	FrameLayout f = new FrameLayout(AndroidPlugin.CurrentActivity);
            	AndroidPlugin.CurrentActivity.addContentView(f, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            	
                f.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                    ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

                WebSettings webSettings = mWebView.getSettings();
                webSettings.setSupportZoom(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setPluginsEnabled(true);
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                mWebView.setWebViewClient(new WebViewClient());                
                
                mProgressBar = new ProgressBar(AndroidPlugin.CurrentActivity, null, android.R.attr.progressBarStyleHorizontal);
                // The bar is added after the web view, so the FrameLayout draws the 5-pixel-high
                // bar on top of the page.
                f.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
                        5));
                mProgressBar.setMax(100);

                mWebView.setWebChromeClient(new WebChromeClient()
                {
                	public void onProgressChanged(WebView view, int progress) 
                	{
                		// The back key may close the view while a page is still loading, so the
                		// bar can already be null here.
                		if(mProgressBar != null)
                        {
            				// Below 100 the bar shows the percentage; for example, 40 fills 40 of
            				// its max of 100. At 100 the bar is hidden and takes no space.
            				if (progress < 100) {
            					mProgressBar.setVisibility(ProgressBar.VISIBLE);
            					mProgressBar.setProgress(progress);
            				} else {
            					mProgressBar.setVisibility(ProgressBar.GONE);
            				}
                        }
                	}
                });

                mWebView.loadUrl(mUrl);
                
            }
        });
    }

   
}
