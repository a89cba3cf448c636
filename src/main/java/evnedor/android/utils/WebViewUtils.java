/*
 * Runs a JavaScript string in a WebView. From KitKat on it uses evaluateJavascript; it falls back
 * to loading a "javascript:" URL on older releases or when evaluateJavascript throws
 * IllegalStateException. The script's result is discarded either way.
 */
package evnedor.android.utils;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

public class WebViewUtils {

    /**
     * Hops to the UI thread, which WebView calls need; any Throwable is only printed, so callers
     * never see failures.
     */
    public static void evaluateJavascriptOnThread(Activity context, final WebView webView, final String javascript) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    evaluateJavascript(webView, javascript);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    public static void evaluateJavascript(WebView webView, String javascript) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            try {
                WebViewUtils19.evaluateJavascript(webView, javascript);
            } catch (IllegalStateException e) {
                webView.loadUrl("javascript:" + javascript);
            }
        else
            webView.loadUrl("javascript:" + javascript);
    }

}
