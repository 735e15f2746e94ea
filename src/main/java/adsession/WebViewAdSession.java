package adsession;

import android.annotation.SuppressLint;
import android.webkit.WebView;

/**
 * Wraps a caller-supplied WebView, turning JavaScript on if it is off. A null view is accepted and
 * simply attached.
 */
public class WebViewAdSession extends AdSessionBase {

	@SuppressLint("SetJavaScriptEnabled")
	public WebViewAdSession(WebView webView) {
		super();

		if (webView != null && !webView.getSettings().getJavaScriptEnabled()) {
			webView.getSettings().setJavaScriptEnabled(true);
		}
		attachWebView(webView);
	}
}
