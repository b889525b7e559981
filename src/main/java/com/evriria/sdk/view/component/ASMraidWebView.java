/*
 * Hosts an MRAID ad creative in a WebView. The constructor exposes a Java bridge object to page
 * script as "mraidBridge", and processData splices a script that defines the page-side "mraid"
 * object into the ad markup. Calls from the creative go through mraidBridge to the listener, which
 * holds this view. State, viewability and other events come back to the page as
 * "mraid.fireEvent(...)" script strings, built by eventJs and run through WebViewJSRunner. Startup
 * follows a fixed order: the injected script calls checkReady, which repeats until the creative
 * registers a ready listener; then isReady moves the state to DEFAULT, pushes supported features
 * and the default position, and fires ready.
 */
package com.evriria.sdk.view.component;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.evriria.sdk.adapter.asaerserv.mraid.MraidEvent;
import com.evriria.sdk.adapter.asaerserv.mraid.MraidState;
import com.evriria.sdk.controller.command.LaunchBrowserCommand;
import com.evriria.sdk.controller.listener.MraidBannerJavascriptInterfaceListener;
import com.evriria.sdk.controller.listener.MraidJavascriptInterfaceListener;
import com.evriria.sdk.controller.listener.OnSetOrientationPropertiesListener;
import com.evriria.sdk.controller.listener.PlayPauseListener;
import com.evriria.sdk.controller.listener.ProviderListener;
import com.evriria.sdk.utils.EvriRiaLog;
import com.evriria.sdk.utils.WebViewJSRunner;

import org.json.JSONException;
import org.json.JSONObject;

public class ASMraidWebView extends ASWebView {
   /**
    * The page-side MRAID object that processData injects. Most of its methods forward to the
    * "mraidBridge" interface registered in the constructor, and objects cross the bridge as JSON
    * strings. Resize, expand and orientation properties are held in the page and merged field by
    * field, so undefined fields keep their old values. A customClosePosition outside the listed
    * values falls back to 'top-right'. The closing mraidBridge.checkReady() call starts the ready
    * handshake as soon as the script runs.
    */
   private static final String MRAID = "<script>var mraid = {\neventsListeners: {\nready: [],\n    error: [],\n    stateChange: [],\nviewableChange: [],\nsizeChange: []\n  },\n\nviewable: false,\n\n  defaultPosition: undefined,\n  vpaidObject: undefined,\n\nresizeProperties: {\nwidth: undefined,\nheight: undefined,\noffsetX: undefined,\noffsetY: undefined,\ncustomClosePosition: 'top-right',\nallowOffscreen: true\n},\n\nexpandProperties: {\n    width: undefined,\nheight: undefined,\nuseCustomClose: false,\nisModal: true\n},\n\norientationProperties: {\n    allowOrientationChange: true,\nforceOrientation: 'none'\n  },\n\nsupports: {\n    sms: false,\n    tel: false,\n    calendar: false,\n    storePicture: false,\n    inlineVideo: false,\n    vpaid: false\n  },\n\n  getState: function() { return mraidBridge.getState(); }, \n\n  getVersion: function() { return mraidBridge.getVersion(); },\n\n  addEventListener: function(event, listener) { \n    for(var eventListener in this.eventsListeners[event]) {\n      if (eventListener === listener) return;\n    }\n    this.eventsListeners[event].push(listener);\nconsole.log('adding ' + event + ' listener');\n  },\n\n  removeEventListener: function(event, listener) {\nif(listener == undefined)\nthis.eventsListeners[event] = [];\nelse {\n      var eventListeners = this.eventsListeners[event]\n      var i = eventListeners.indexOf(listener)\n      if (i !== -1) {\n        eventListeners.splice(i,1);\n      }\n}\n  },\n\n  fireEvent: function(event) {\n    console.log('firing event: ' + event);\n    var eventListeners = this.eventsListeners[event];\n    var args = Array.prototype.slice.call(arguments);\n    args.shift();\nif(event == 'viewableChange')\nthis.viewable = args[0];\n\n    if(eventListeners) {\n      for (var i = 0; i < eventListeners.length; i++) {\n        eventListeners[i].apply(null, args);\n      }\n    }\n  }, \n\n  createCalendarEvent: function(calendarEvent) { mraidBridge.createCalendarEvent(JSON.stringify(calendarEvent)); },\n\n  getPlacementType: function() { return mraidBridge.getPlacementType(); },\n\n  storePicture: function(url) { mraidBridge.storePicture(url); },\n\n  supports: function(feature) { \n    return this.supports[feature];\n  },\n\n  setSupports: function(sms, tel, calendar, storePicture, inlineVideo, vpaid) {\n    this.supports.sms = sms;\n    this.supports.tel = tel;\n    this.supports.calendar = calendar;\n    this.supports.storePicture = storePicture;\n    this.supports.inlineVideo = inlineVideo;\n    this.supports.vpaid = vpaid;\n  },\n\n  fireReady: function() {\n    this.viewable = true;\n    this.fireEvent('ready');\n  },\n\n  isViewable: function() { return this.viewable; },\n\n  close: function() { mraidBridge.close(); },\n\n  getScreenSize: function() { return JSON.parse(mraidBridge.getScreenSize()); },\n\n  getMaxSize: function() { return JSON.parse(mraidBridge.getMaxSize()); },\n\n  getCurrentPosition: function() { \nvar position = JSON.parse(mraidBridge.getCurrentPosition());\n    if(this.defaultPosition == undefined)\nthis.defaultPosition = position;\nreturn position;\n},\n\n  getDefaultPosition: function() { return this.defaultPosition; },\n\ngetResizeProperties: function() { return this.resizeProperties; },\n\nsetResizeProperties: function(properties) {\n    if(properties.width != undefined)this.resizeProperties.width = properties.width;\n    if(properties.height != undefined)this.resizeProperties.height = properties.height;\n    if(properties.offsetX != undefined)this.resizeProperties.offsetX = properties.offsetX;\n    if(properties.offsetY != undefined)this.resizeProperties.offsetY = properties.offsetY;\n    if(properties.customClosePosition != undefined){\nif(properties.customClosePosition == 'top-left' ||\n  properties.customClosePosition == 'center' ||\n  properties.customClosePosition == 'bottom-left' ||\n  properties.customClosePosition == 'bottom-right' ||\n  properties.customClosePosition == 'top-center' ||\n  properties.customClosePosition == 'bottom-center')\n  this.resizeProperties.customClosePosition = properties.customClosePosition;\nelse\nthis.resizeProperties.customClosePosition = 'top-right';\n}\n    if(properties.allowOffscreen != undefined)this.resizeProperties.allowOffscreen = properties.allowOffscreen;\n},\n\nresize: function() { mraidBridge.resize(JSON.stringify(this.resizeProperties)); },\n\ngetExpandProperties: function() { return this.expandProperties; }, \n\nsetExpandProperties: function(properties) {\n    if(properties.width != undefined)this.expandProperties.width = properties.width;\n    if(properties.height != undefined)this.expandProperties.height = properties.height;\n    if(properties.useCustomClose != undefined)this.expandProperties.useCustomClose = properties.useCustomClose;\n  },\n\nexpand: function(url) { \n  mraidBridge.expand(JSON.stringify(this.expandProperties), url);\n},\n\nopen: function(url) { mraidBridge.open(url); },\n\nuseCustomClose: function(b) { \nthis.expandProperties.useCustomClose = b;\n  mraidBridge.useCustomClose(b);\n},\n\nplayVideo: function(url) { mraidBridge.playVideo(url); },\n\ngetOrientationProperties: function() { return this.orientationProperties; },\n\nsetOrientationProperties: function(properties) {\nif(properties.allowOrientationChange != undefined) this.orientationProperties.allowOrientationChange = properties.allowOrientationChange;\nif(properties.forceOrientation != undefined) this.orientationProperties.forceOrientation = properties.forceOrientation;\nmraidBridge.setOrientationProperties(JSON.stringify(this.orientationProperties));\n},\n\nfireVpaidEvent: function(event){\nmraidBridge.onVpaidEvent(event, JSON.stringify(arguments));\n},\n\ninitVpaid: function(o) {\n   this.vpaidObject = o;\no.subscribe(function() { this.mraid.fireVpaidEvent('AdImpression'); }, 'AdImpression');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdStarted'); }, 'AdStarted');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdVideoStart'); }, 'AdVideoStart');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdVideoFirstQuartile'); }, 'AdVideoFirstQuartile');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdVideoMidpoint'); }, 'AdVideoMidpoint');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdVideoThirdQuartile'); }, 'AdVideoThirdQuartile');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdVideoComplete'); }, 'AdVideoComplete');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdClickThru'); }, 'AdClickThru');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdInteraction'); }, 'AdInteraction');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdDurationChanged'); }, 'AdDurationChanged');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdUserAcceptInvitation'); }, 'AdUserAcceptInvitation');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdUserMinimize'); }, 'AdUserMinimize');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdUserClose'); }, 'AdUserClose');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdPaused'); }, 'AdPaused');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdPlaying'); }, 'AdPlaying');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdLog'); }, 'AdLog');\no.subscribe(function() { this.mraid.fireVpaidEvent('AdError'); }, 'AdError');\no.startAd();\n}\n};\nmraidBridge.checkReady();</script>";
   /**
    * Receives the calls made through the bridge. It is linked to this view in the constructor and
    * cleaned up with it.
    */
   private MraidJavascriptInterfaceListener mraidJavascriptInterfaceListener;
   /**
    * Starts at LOADING and changes only through updateMraidState, which also tells the page about
    * each change.
    */
   private MraidState mraidState = MraidState.LOADING;
   /**
    * These defaults match the script's orientationProperties until the creative sends its own
    * through setOrientationProperties.
    */
   private boolean allowOrientationChange = true;
   public static final String MRAID_BANNER_VIEW_ID_KEY = "mraidBannerViewId";
   private boolean isExpandedBannerWithUrl = false;
   private String forceOrientation = "none";
   /**
    * Filled by findImpressionURI and left empty when the markup has no matching host.
    */
   public String mraidImpressionUriStr = "";
   /**
    * Script fragments are built once in the constructor. isReady runs SET_SUPPORTS and
    * SET_DEFAULT_POSITION before the state change and FIRE_READY after it. SET_DEFAULT_POSITION
    * works because the script's getCurrentPosition stores its first result as the default
    * position.
    */
   private final String SET_SUPPORTS;
   private final String SET_DEFAULT_POSITION;
   private final String FIRE_READY;
   /**
    * Feature flags are fixed at construction and reach the page only through SET_SUPPORTS.
    */
   private final boolean supportsSms;
   private final boolean supportsTel;
   private final boolean supportsCalendar;
   private final boolean supportsStorePicture;
   private final boolean supportsInlineVideo;
   private final boolean supportsVpaid;
   private OnSetOrientationPropertiesListener onSetOrientationPropertiesListener;

   public ASMraidWebView(Context context, MraidJavascriptInterfaceListener mraidJavascriptInterfaceListener, ProviderListener providerListener, String initialController, Long showAdTimeout) {
      super(context, initialController, showAdTimeout);
      this.supportsSms = true;
      this.supportsTel = true;
      // Calendar is advertised only on API 14 or higher.
      this.supportsCalendar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
      // storePicture is advertised only when the app holds the storage permission.
      this.supportsStorePicture = this.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      this.supportsInlineVideo = true;
      this.supportsVpaid = true;
      // On API 14 or higher with the permission granted, this builds
      // "mraid.setSupports(true,true,true,true,true,true);".
      this.SET_SUPPORTS = "mraid.setSupports(" + this.supportsSms + "," + this.supportsTel + "," + this.supportsCalendar + "," + this.supportsStorePicture + "," + this.supportsInlineVideo + "," + this.supportsVpaid + ");";
      this.SET_DEFAULT_POSITION = "mraid.getCurrentPosition();";
      this.FIRE_READY = "mraid.fireReady();";
      this.registerProviderListener(providerListener);
      this.mraidJavascriptInterfaceListener = mraidJavascriptInterfaceListener;
      // The listener is linked to this view before the bridge object that uses it is created and
      // exposed to page script.
      mraidJavascriptInterfaceListener.setAdView(this);
      MraidJavascriptInterface mraidJavascriptInterface = new MraidJavascriptInterface(context, mraidJavascriptInterfaceListener);
      // The name "mraidBridge" must match every call in the MRAID script; renaming either side
      // breaks every call from the page.
      this.addJavascriptInterface(mraidJavascriptInterface, "mraidBridge");
      this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      this.setWebViewClient(new WebViewClient() {
         public void onPageFinished(WebView view, String url) {
         }

         public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            EvriRiaLog.d(this.getClass().getName(), "Loading resource: " + url);
         }

         // Each URL navigation is handed to LaunchBrowserCommand. Returning true stops the WebView
         // from loading the URL itself, so the ad page stays in place.
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            EvriRiaLog.d(this.getClass().getName(), "Loading URL: " + url);
            new LaunchBrowserCommand(ASMraidWebView.this.getContext(), url).execute();
            return true;
         }
      });
      // The setter exists only from API 17. Turning off the gesture requirement lets a creative
      // start media without a tap.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         this.getSettings().setMediaPlaybackRequiresUserGesture(false);
      }

      // Passed to the provider so it can pause and resume this WebView from outside.
      PlayPauseListener playPauseListener = new PlayPauseListener() {
         public void onPause() {
            ASMraidWebView.this.pause();
         }

         public void onPlay() {
            ASMraidWebView.this.resume();
         }
      };
      providerListener.onPlayPauseListenerCreated(playPauseListener);
   }

   // Injects the MRAID bridge script into the ad markup, after <head>, <body> or the <html ...> tag whatever its attributes, or wraps it in a body.
   protected String processData(String data) {
      // Only the first quoted mraid.js reference, in single or double quotes, is replaced. For
      // example, src="mraid.js" becomes src='replacement', so the page uses the injected object
      // rather than loading that file.
      String processedData = data.replaceFirst("['\"]mraid\\.js['\"]", "'replacement'");
      // The checks run in order: <head>, then <body>, then any <html...> tag, then a wrapper as
      // the fallback. Example: "<div>ad</div>" has none of these, so it becomes "<body>" + MRAID +
      // "<div>ad</div></body>". Only the first match is changed.
      return processedData.contains("<head>")?processedData.replaceFirst("<head>", "<head>" + MRAID):(processedData.contains("<body>")?processedData.replaceFirst("<body>", "<body>" + MRAID):(processedData.contains("<html")?processedData.replaceFirst("(<html[^>]*>)", "$1" + MRAID):"<body>" + MRAID + processedData + "</body>"));
   }

   /**
    * The parent cleans up first, then the bridge listener.
    */
   public void cleanup() {
      super.cleanup();
      this.mraidJavascriptInterfaceListener.cleanup();
   }

   public void setIsExpandedBannerWithUrl() {
      this.isExpandedBannerWithUrl = true;
   }

   public MraidJavascriptInterfaceListener getMraidJavascriptInterfaceListener() {
      return this.mraidJavascriptInterfaceListener;
   }

   /**
    * The current values are sent to the new listener at once, so one set after the creative's
    * orientation call still gets those values. Passing null only clears the listener.
    */
   public void setOnSetOrientationPropertiesListener(OnSetOrientationPropertiesListener onSetOrientationPropertiesListener) {
      this.onSetOrientationPropertiesListener = onSetOrientationPropertiesListener;
      if(onSetOrientationPropertiesListener != null) {
         onSetOrientationPropertiesListener.onSetOrientationProperties(this.allowOrientationChange, this.forceOrientation);
      }

   }

   public MraidState getMraidState() {
      return this.mraidState;
   }

   public void updateMraidState(MraidState newMraidState) {
      this.updateMraidState(newMraidState, "", "");
   }

   /**
    * The prefix, the stateChange event and the postfix run as one script in that order. isReady
    * relies on this so features are set before stateChange and ready fires after it. Only RESIZED,
    * EXPANDED and DEFAULT notify the listener of a size change.
    */
   public void updateMraidState(MraidState newMraidState, String prefix, String postfix) {
      this.mraidState = newMraidState;
      String fireEventJs = eventJs(MraidEvent.STATE_CHANGE, new Object[]{newMraidState.getName()});
      WebViewJSRunner.runIt(this, prefix + fireEventJs + postfix);
      if(newMraidState == MraidState.RESIZED || newMraidState == MraidState.EXPANDED || newMraidState == MraidState.DEFAULT) {
         this.mraidJavascriptInterfaceListener.onSizeChange();
      }

   }

   /**
    * The listener must be a MraidBannerJavascriptInterfaceListener; any other listener type makes
    * this cast throw ClassCastException.
    */
   public void onExpandedBannerClose() {
      ((MraidBannerJavascriptInterfaceListener)this.mraidJavascriptInterfaceListener).closeResizedBanner();
   }

   /**
    * Both keys are required, and getBoolean and getString throw JSONException when a key is
    * missing or has the wrong type. If only forceOrientation fails, allowOrientationChange has
    * already been updated and the listener is not called.
    */
   public void setOrientationProperties(JSONObject orientationProperties) throws JSONException {
      this.allowOrientationChange = orientationProperties.getBoolean("allowOrientationChange");
      this.forceOrientation = orientationProperties.getString("forceOrientation");
      if(this.onSetOrientationPropertiesListener != null) {
         this.onSetOrientationPropertiesListener.onSetOrientationProperties(this.allowOrientationChange, this.forceOrientation);
      }

   }

   /**
    * The Boolean goes unquoted, so the script's fireEvent stores a real boolean in mraid.viewable.
    */
   public void fireViewableChange(boolean isViewable) {
      WebViewJSRunner.runIt(this, eventJs(MraidEvent.VIEWABLE_CHANGE, new Object[]{isViewable}));
   }

   public void fireEvent(MraidEvent event, Object[] args) {
      WebViewJSRunner.runIt(this, eventJs(event, args));
   }

   /**
    * This is reached from the script through the bridge. isReady() follows once the creative has
    * added a ready listener; until then the check is repeated every 200 ms. viewableChange(true)
    * is fired whether or not ready listeners exist.
    */
   public void checkReady() {
      // The length test runs in the page, not in Java. The retry goes back through the bridge, so
      // each pass fires viewableChange(true) again.
      WebViewJSRunner.runIt(this, "if(mraid.eventsListeners['ready'].length > 0) {" + "mraidBridge.isReady();" + "} else {" + "setTimeout(function() { mraidBridge.checkReady(); }, 200);" + "}");
      this.fireViewableChange(true);
   }

   /**
    * Reached from the page once a ready listener exists. The script that runs sets supports,
    * caches the default position, fires stateChange and then fireReady, so ready handlers already
    * see features and the default position.
    */
   public void isReady() {
      this.updateMraidState(MraidState.DEFAULT, this.SET_SUPPORTS + this.SET_DEFAULT_POSITION, this.FIRE_READY);
   }

   /**
    * Newlines become spaces first, so a tag split across lines is still matched as one stretch of
    * text.
    */
   public void findImpressionURI(String html) {
      String htmlContents = html.replace('\n', ' ');
      if(htmlContents.contains("events.evriria")) {
         int middlePosition = htmlContents.indexOf("events.evriria");
         // Takes the text from the last "<" before the marker up to the first "' " after it. If no
         // "<" comes before the marker or no "' " comes after it, an index is -1 and substring
         // throws StringIndexOutOfBoundsException.
         String impressionUri = htmlContents.substring(htmlContents.substring(0, middlePosition).lastIndexOf("<"), htmlContents.substring(middlePosition).indexOf("' ") + middlePosition);
         // Keeps the text from the first "http" onward, so any tag and attribute text before the
         // address is dropped, and turns ev=22 into ev=18. If that text has no "http",
         // substring(-1) throws.
         this.mraidImpressionUriStr = impressionUri.substring(impressionUri.indexOf("http")).replace("ev=22", "ev=18").trim();
      }

   }

   /**
    * Example: an event named x with args {true, 5, "a"} gives "mraid.fireEvent('x',true,5,'a');".
    */
   private static String eventJs(MraidEvent event, Object[] args) {
      return "mraid.fireEvent('" + event.getName() + "'" + formatArgs(args) + ");";
   }

   /**
    * Each argument is preceded by a comma, so an empty array gives "" and the call passes only the
    * event name. A null array throws NullPointerException.
    */
   private static String formatArgs(Object[] args) {
      String s = "";

      for(Object arg : args) {
         s = s + "," + formatArg(arg);
      }

      return s;
   }

   private static String formatArg(Object arg) {
      // Booleans and Integers are written as plain literals. Any other value, including Long or
      // Double, is written as its toString inside single quotes, so the page receives a string. A
      // null argument throws NullPointerException.
      return !(arg instanceof Boolean) && !(arg instanceof Integer)?"'" + arg.toString() + "'":arg.toString();
   }
}
