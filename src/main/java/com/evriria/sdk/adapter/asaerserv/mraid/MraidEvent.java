package com.evriria.sdk.adapter.asaerserv.mraid;

/**
 * The MRAID events that the native side fires into the script, by their script names.
 */
public enum MraidEvent {
   STATE_CHANGE("stateChange"),
   VIEWABLE_CHANGE("viewableChange"),
   SIZE_CHANGE("sizeChange");

   private final String name;

   MraidEvent(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }
}
