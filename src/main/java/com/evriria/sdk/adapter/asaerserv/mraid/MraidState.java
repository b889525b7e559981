package com.evriria.sdk.adapter.asaerserv.mraid;

/**
 * The MRAID states of an ad view, by the names MRAID gives them.
 */
public enum MraidState {
   LOADING("loading"),
   DEFAULT("default"),
   RESIZED("resized"),
   EXPANDED("expanded"),
   HIDDEN("hidden");

   private final String name;

   MraidState(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }
}
