/*
 * Displays an image from a URL centered at full width inside a WebView, wrapped in a link. The
 * HTML page is built as a string and loaded with no base URL.
 */
package com.talsavo.talsavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GifWebView extends WebView {

	public GifWebView(Context context) {
		super(context);
	}

	public GifWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadGif(String url, String linkUrl){
		WebSettings webSettings = getSettings();
        // Wide viewport plus overview mode zoom the page out to fit the view width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A null or empty link becomes "#", so the anchor points back at the page itself.
        if(linkUrl == null || linkUrl.equals(""))linkUrl="#";
		loadDataWithBaseURL(null,"<!DOCTYPE html><html><body style = \"text-align:center\"><a href=\""+linkUrl+"\"><img src=\"" +url+ "\" alt=\"pageNo\" width=\"100%\"></a></body></html>","text/html", "UTF-8",null);		
	}
	
}
