package com.evriria.sdk.view.component;

import android.content.Context;
import android.webkit.WebView;

import com.evriria.sdk.controller.listener.ProviderListener;

/**
 * Base of the ad web views: loads ad markup, after {@link #processData(String)}, and pauses,
 * resumes and cleans up the page.
 */
public class ASWebView extends WebView {
   protected final String controllerId;
   protected final Long showAdTimeout;
   protected ProviderListener providerListener;

   public ASWebView(Context context, String initialController, Long showAdTimeout) {
      super(context);
      this.controllerId = initialController;
      this.showAdTimeout = showAdTimeout;
      this.getSettings().setJavaScriptEnabled(true);
   }

   public void registerProviderListener(ProviderListener providerListener) {
      this.providerListener = providerListener;
   }

   public String getControllerId() {
      return this.controllerId;
   }

   public void loadAd(String data) {
      this.loadDataWithBaseURL(null, this.processData(data), "text/html", "UTF-8", null);
   }

   protected String processData(String data) {
      return data;
   }

   public void pause() {
      this.onPause();
   }

   public void resume() {
      this.onResume();
   }

   public void cleanup() {
      this.stopLoading();
      this.destroy();
      this.providerListener = null;
   }
}
