package com.evriria.sdk.controller.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evriria.sdk.utils.EvriRiaLog;

/**
 * Opens a URL in the device's browser, as a new task.
 */
public class LaunchBrowserCommand {
   private final Context context;
   private final String url;

   public LaunchBrowserCommand(Context context, String url) {
      this.context = context;
      this.url = url;
   }

   public void execute() {
      try {
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         this.context.startActivity(intent);
      } catch (Exception e) {
         EvriRiaLog.e(LaunchBrowserCommand.class.getName(), "Cannot open " + this.url, e);
      }
   }
}
