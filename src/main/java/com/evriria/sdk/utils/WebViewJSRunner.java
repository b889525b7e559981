package com.evriria.sdk.utils;

import android.os.Handler;
import android.webkit.WebView;

/**
 * Runs JavaScript in a WebView on the view's UI thread, whichever thread asks.
 */
public class WebViewJSRunner {
   public static void runIt(final WebView webView, final String js) {
      new Handler(webView.getContext().getMainLooper()).post(new Runnable() {
         public void run() {
            webView.evaluateJavascript(js, null);
         }
      });
   }
}
