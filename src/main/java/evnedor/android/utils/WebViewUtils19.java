/*
 * Calls WebView.evaluateJavascript without a result callback.
 */
package evnedor.android.utils;

import android.webkit.WebView;

class WebViewUtils19 {

	static void evaluateJavascript(final WebView webView, String javascript) {
		webView.evaluateJavascript(javascript, null);
	}

}
