package com.evriria.sdk.controller.listener;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evriria.sdk.adapter.asaerserv.mraid.MraidState;
import com.evriria.sdk.utils.EvriRiaLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the MRAID bridge for an inline banner. A resized or expanded banner leaves its own
 * container for the root view, above the app's content, and goes back on close.
 */
public class MraidBannerJavascriptInterfaceListener extends MraidJavascriptInterfaceListener {
   private ViewGroup container;
   private int index;
   private ViewGroup.LayoutParams layoutParams;
   private final int[] defaultPosition = new int[2];

   public String getPlacementType() {
      return "inline";
   }

   public void close() {
      MraidState state = this.adView.getMraidState();
      if(state == MraidState.RESIZED || state == MraidState.EXPANDED) {
         this.closeResizedBanner();
      } else if(state == MraidState.DEFAULT) {
         this.adView.setVisibility(View.GONE);
         this.adView.updateMraidState(MraidState.HIDDEN);
      }
   }

   public void resize(String properties) {
      try {
         JSONObject json = new JSONObject(properties);
         float density = this.adView.getResources().getDisplayMetrics().density;
         ViewGroup root = this.moveToRootView();
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(json.getInt("width") * density), Math.round(json.getInt("height") * density));
         params.leftMargin = this.defaultPosition[0] + Math.round(json.optInt("offsetX") * density);
         params.topMargin = this.defaultPosition[1] + Math.round(json.optInt("offsetY") * density);
         root.addView(this.adView, params);
         this.adView.updateMraidState(MraidState.RESIZED);
      } catch (JSONException e) {
         EvriRiaLog.e(MraidBannerJavascriptInterfaceListener.class.getName(), "Bad resize properties: " + properties, e);
      }
   }

   public void expand(String properties, String url) {
      this.moveToRootView().addView(this.adView, new FrameLayout.LayoutParams(-1, -1));
      if(!TextUtils.isEmpty(url)) {
         this.adView.setIsExpandedBannerWithUrl();
         this.adView.loadUrl(url);
      }

      this.adView.updateMraidState(MraidState.EXPANDED);
   }

   /**
    * Puts a resized or expanded banner back in its own container, at its place and size.
    */
   public void closeResizedBanner() {
      if(this.container != null) {
         ((ViewGroup)this.adView.getParent()).removeView(this.adView);
         this.container.addView(this.adView, this.index, this.layoutParams);
         this.container = null;
         this.adView.updateMraidState(MraidState.DEFAULT);
      }
   }

   /**
    * Takes the banner out of its parent, first noting its own container, place, size and
    * position in the window, and returns the root view it goes to.
    */
   private ViewGroup moveToRootView() {
      ViewGroup parent = (ViewGroup)this.adView.getParent();
      ViewGroup root = (ViewGroup)this.adView.getRootView();
      if(this.container == null) {
         this.container = parent;
         this.index = parent.indexOfChild(this.adView);
         this.layoutParams = this.adView.getLayoutParams();
         this.adView.getLocationInWindow(this.defaultPosition);
      }

      parent.removeView(this.adView);
      return root;
   }
}
