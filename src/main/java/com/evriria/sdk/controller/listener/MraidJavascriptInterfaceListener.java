package com.evriria.sdk.controller.listener;

import com.evriria.sdk.adapter.asaerserv.mraid.MraidEvent;
import com.evriria.sdk.view.component.ASMraidWebView;

/**
 * Holds the ad view that the MRAID bridge reaches back to, and answers the bridge calls that
 * depend on where the ad is placed.
 */
public abstract class MraidJavascriptInterfaceListener {
   protected ASMraidWebView adView;
   protected boolean useCustomClose = false;

   public void setAdView(ASMraidWebView adView) {
      this.adView = adView;
   }

   public ASMraidWebView getAdView() {
      return this.adView;
   }

   public void cleanup() {
      this.adView = null;
   }

   /**
    * Fires sizeChange with the view's size in dp once the view has been laid out.
    */
   public void onSizeChange() {
      final ASMraidWebView view = this.adView;
      view.post(new Runnable() {
         public void run() {
            float density = view.getResources().getDisplayMetrics().density;
            view.fireEvent(MraidEvent.SIZE_CHANGE, new Object[]{Math.round(view.getWidth() / density), Math.round(view.getHeight() / density)});
         }
      });
   }

   public void useCustomClose(boolean useCustomClose) {
      this.useCustomClose = useCustomClose;
   }

   public abstract String getPlacementType();

   public abstract void close();

   public abstract void expand(String properties, String url);

   public abstract void resize(String properties);
}
