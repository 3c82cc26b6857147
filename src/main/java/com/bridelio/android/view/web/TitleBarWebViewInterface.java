/*
 * Lets callers attach a title bar, switch body drawing and reach the underlying WebView.
 */
package com.bridelio.android.view.web;

import android.view.View;
import android.webkit.WebView;

public interface TitleBarWebViewInterface {

	public void setEmbeddedTitleBarCompat(View view);
	
	public void setNeedDrawBody(boolean isNeedDrawBody);
	
	public WebView getWebView();

}
