/*
 * Tests ASMraidWebView and the JavaScript bridge it registers as mraidBridge, under Robolectric.
 * setUp places the view at 300x50 with margins 10 and 20 in a container, and its
 * evaluateJavascript is overridden to collect scripts instead of running them. settle flushes the
 * main looper and returns the scripts sent since the last call. Each test calls the bridge as a
 * creative would, then checks the scripts sent back, the view's state, parent and position, the
 * started intents, and the events written to the Recorder.
 */
package com.evriria.sdk.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evriria.sdk.Recorder;
import com.evriria.sdk.adapter.asaerserv.mraid.MraidState;
import com.evriria.sdk.controller.listener.MraidBannerJavascriptInterfaceListener;
import com.evriria.sdk.controller.listener.MraidJavascriptInterfaceListener;
import com.evriria.sdk.controller.listener.OnSetOrientationPropertiesListener;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidWebViewTest.ShadowLaidOutWebView.class)
public class MraidWebViewTest {
   /** Robolectric's WebView takes no frame in layout; this one takes it as any View does. */
   @Implements(WebView.class)
   public static class ShadowLaidOutWebView extends ShadowWebView {
      /**
       * setFrame is forwarded to View's own implementation through the reflector. The web view
       * then gets the real 300x50 frame that the size and position checks depend on.
       */
      @RealObject
      private WebView realView;

      @Implementation
      protected boolean setFrame(int left, int top, int right, int bottom) {
         return reflector(FrameReflector.class, realView).setFrame(left, top, right, bottom);
      }

      @ForType(View.class)
      interface FrameReflector {
         @Direct
         boolean setFrame(int left, int top, int right, int bottom);
      }
   }

   /**
    * Collected by the overridden evaluateJavascript and drained by each settle call.
    */
   private final List<String> ranJs = new ArrayList<String>();
   private Activity activity;
   private FrameLayout container;
   private ASMraidWebView view;
   private MraidJavascriptInterface bridge;
   private Recorder recorder;

   @Before
   public void setUp() {
      activity = Robolectric.buildActivity(Activity.class).setup().get();
      container = new FrameLayout(activity);
      activity.setContentView(container);
      recorder = new Recorder("mraid");
      // The view records the JavaScript it is asked to run, as the script engine would receive it.
      view = new ASMraidWebView(activity, new MraidBannerJavascriptInterfaceListener(), recorder, "mraid", 5000L) {
         public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            ranJs.add(script);
         }
      };
      // These numbers reappear in the expected sizeChange (300,50) and in getCurrentPosition
      // (container origin plus 10 and 20).
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 50);
      params.leftMargin = 10;
      params.topMargin = 20;
      container.addView(view, params);
      bridge = (MraidJavascriptInterface)shadowOf(view).getJavascriptInterface("mraidBridge");
      // Flushing here keeps setup's layout and scripts out of what each test's first settle
      // returns.
      settle();
   }

   /** Runs all that was handed to the UI thread, layout included, and returns the JavaScript run since the last call. */
   private List<String> settle() {
      // idleFor also advances the clock by 100 ms, so tasks posted with short delays run as well.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // The scripts are copied before clearing, so the returned list is not emptied along with the
      // field.
      List<String> js = new ArrayList<String>(ranJs);
      ranJs.clear();
      return js;
   }

   @Test
   public void loadedMarkupGetsTheMraidScriptAfterItsFirstTag() {
      // Each pair maps markup to the start expected after injection. The script goes right after
      // the first tag, and markup that opens with neither html nor body gets a body tag first.
      String[][] cases = {
         {"<html><head></head><body>ad</body></html>", "<html><head><script>var mraid"},
         {"<body><script src=\"mraid.js\"></script></body>", "<body><script>var mraid"},
         {"<html lang=\"en\"><div>ad</div></html>", "<html lang=\"en\"><script>var mraid"},
         {"<div>ad</div>", "<body><script>var mraid"}};
      for(String[] markupAndStart : cases) {
         view.loadAd(markupAndStart[0]);
         String loaded = shadowOf(view).getLastLoadDataWithBaseURL().data;
         assertTrue(loaded, loaded.startsWith(markupAndStart[1]));
         // Every injected script ends by calling checkReady, which starts the handshake.
         assertTrue(loaded, loaded.contains("mraidBridge.checkReady();</script>"));
      }

      // The creative's own mraid.js tag is expected to be swapped for the script shown.
      view.loadAd("<body><script src=\"mraid.js\"></script></body>");
      assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.endsWith("<script src='replacement'></script></body>"));
   }

   @Test
   public void readyHandshakeSendsReadySequenceAndGoesDefault() {
      // checkReady sends a page script that calls isReady when ready listeners exist, or else
      // retries after 200 ms in the page. It also sends a viewableChange.
      bridge.checkReady();
      assertEquals(Arrays.asList("if(mraid.eventsListeners['ready'].length > 0) {mraidBridge.isReady();} else {setTimeout(function() { mraidBridge.checkReady(); }, 200);}",
            "mraid.fireEvent('viewableChange',true);"), settle());

      // isReady sends the supports flags, the default state and fireReady, then a sizeChange with
      // the laid-out 300x50.
      bridge.isReady();
      assertEquals(Arrays.asList("mraid.setSupports(true,true,true,false,true,true);mraid.getCurrentPosition();mraid.fireEvent('stateChange','default');mraid.fireReady();",
            "mraid.fireEvent('sizeChange',300,50);"), settle());
      assertEquals(MraidState.DEFAULT, view.getMraidState());
   }

   @Test
   public void creativeQueriesAnswerStateSizesAndPosition() {
      // Before the handshake the state is loading.
      assertEquals("loading", bridge.getState());
      bridge.isReady();
      settle();

      assertEquals("default", bridge.getState());
      assertEquals("2.0", bridge.getVersion());
      assertEquals("inline", bridge.getPlacementType());
      // Screen size and max size are the same 320x470 in this environment.
      assertEquals("{\"width\":320,\"height\":470}", bridge.getScreenSize());
      assertEquals("{\"width\":320,\"height\":470}", bridge.getMaxSize());
      assertEquals(positionInContainer(10, 20, 300, 50), bridge.getCurrentPosition());
   }

   private String positionInContainer(int x, int y, int width, int height) {
      int[] origin = new int[2];
      container.getLocationInWindow(origin);
      // Example: with the container at (ox, oy) in the window, margins 10 and 20 give x = ox+10
      // and y = oy+20.
      return "{\"x\":" + (origin[0] + x) + ",\"y\":" + (origin[1] + y) + ",\"width\":" + width + ",\"height\":" + height + "}";
   }

   @Test
   public void bannerResizesExpandsAndClosesBackToItsContainer() {
      bridge.isReady();
      settle();

      // The resize offsets add to the margins: 10+5 = 15 and 20+6 = 26. The view also moves to the
      // root view.
      bridge.resize("{\"width\":100,\"height\":200,\"offsetX\":5,\"offsetY\":6}");
      assertEquals(Arrays.asList("mraid.fireEvent('stateChange','resized');", "mraid.fireEvent('sizeChange',100,200);"), settle());
      assertEquals(positionInContainer(15, 26, 100, 200), bridge.getCurrentPosition());
      assertEquals(view.getRootView(), view.getParent());

      // Expanding with a URL loads that URL into the view and takes the full 320x470.
      bridge.expand("{}", "https://ads.example/expanded");
      assertEquals(Arrays.asList("mraid.fireEvent('stateChange','expanded');", "mraid.fireEvent('sizeChange',320,470);"), settle());
      assertEquals("https://ads.example/expanded", shadowOf(view).getLastLoadedUrl());

      // Close from expanded restores the default state, the 300x50 size, the original position and
      // the original container.
      bridge.close();
      assertEquals(Arrays.asList("mraid.fireEvent('stateChange','default');", "mraid.fireEvent('sizeChange',300,50);"), settle());
      assertEquals(positionInContainer(10, 20, 300, 50), bridge.getCurrentPosition());
      assertEquals(container, view.getParent());

      bridge.expand("{}", null);
      settle();
      // Closing the expanded banner from outside sends the same default and size scripts as the
      // bridge's close.
      view.onExpandedBannerClose();
      assertEquals(Arrays.asList("mraid.fireEvent('stateChange','default');", "mraid.fireEvent('sizeChange',300,50);"), settle());

      // Close while in the default state hides the ad: the state becomes hidden and the view GONE.
      bridge.close();
      assertEquals(Arrays.asList("mraid.fireEvent('stateChange','hidden');"), settle());
      assertEquals(View.GONE, view.getVisibility());
      assertEquals(MraidState.HIDDEN, view.getMraidState());
   }

   @Test
   public void orientationPropertiesReachTheListener() throws Exception {
      final List<String> told = new ArrayList<String>();
      // Properties sent before any listener is set still reach it, as the first entry of told
      // shows, once a listener is registered.
      bridge.setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
      view.setOnSetOrientationPropertiesListener(new OnSetOrientationPropertiesListener() {
         public void onSetOrientationProperties(boolean allowOrientationChange, String forceOrientation) {
            told.add(allowOrientationChange + " " + forceOrientation);
         }
      });
      bridge.setOrientationProperties("{\"allowOrientationChange\":true,\"forceOrientation\":\"portrait\"}");
      assertEquals(Arrays.asList("false landscape", "true portrait"), told);

      try {
         // Without forceOrientation the call throws JSONException, and the listener is not called
         // a third time.
         view.setOrientationProperties(new JSONObject("{\"allowOrientationChange\":false}"));
         fail("properties without forceOrientation were taken");
      } catch (JSONException expected) {
         assertEquals(2, told.size());
      }
   }

   @Test
   public void linksOpenTheBrowser() {
      // Returning true keeps the WebView from loading the link itself; a browser intent is started
      // instead.
      assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://ads.example/click"));
      assertBrowserOpened("https://ads.example/click");
      bridge.open("https://ads.example/open");
      assertBrowserOpened("https://ads.example/open");
      bridge.playVideo("https://ads.example/video.mp4");
      assertBrowserOpened("https://ads.example/video.mp4");
   }

   /**
    * Takes the next started activity. Browser intents must be ACTION_VIEW on the URL with
    * FLAG_ACTIVITY_NEW_TASK set.
    */
   private void assertBrowserOpened(String url) {
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      assertEquals(url, intent.getDataString());
      assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
   }

   @Test
   public void storePictureDownloadsAndCalendarEventOpensTheCalendar() {
      bridge.storePicture("https://ads.example/pictures/sale.png");
      ShadowDownloadManager downloads = shadowOf((DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE));
      assertEquals(1, downloads.getRequestCount());
      Uri destination = shadowOf(downloads.getRequest(0)).getDestination();
      // The download lands in the pictures directory under the URL's last path segment.
      assertTrue(destination.toString(), destination.getPath().endsWith(Environment.DIRECTORY_PICTURES + "/sale.png"));

      bridge.createCalendarEvent("{\"description\":\"Sale\",\"location\":\"Shop\",\"start\":\"2026-12-24T18:00:00+01:00\",\"end\":\"2026-12-24T20:30:00+01:00\"}");
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_INSERT, intent.getAction());
      assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
      assertEquals("Sale", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
      assertEquals("Shop", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
      // Both times are expected as epoch milliseconds with the offset applied, as OffsetDateTime
      // computes them.
      assertEquals(OffsetDateTime.parse("2026-12-24T18:00:00+01:00").toInstant().toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
      assertEquals(OffsetDateTime.parse("2026-12-24T20:30:00+01:00").toInstant().toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
   }

   @Test
   public void vpaidEventsReachTheControllerAsEvriRiaEvents() throws Exception {
      // Seven VPAID events are sent, but only five map to lines. AdPaused and AdVideoFirstQuartile
      // produce nothing, and the emptiness check confirms there is no extra line.
      for(String event : new String[]{"AdImpression", "AdPaused", "AdClickThru", "AdVideoStart", "AdVideoFirstQuartile", "AdVideoComplete", "AdUserClose"}) {
         bridge.onVpaidEvent(event, "{\"0\":\"" + event + "\"}");
      }

      recorder.expect("AD_IMPRESSION", "AD_CLICKED", "VIDEO_START", "VIDEO_COMPLETED", "AD_DISMISSED");
      assertTrue(recorder.lines.isEmpty());
   }

   @Test
   public void impressionUriIsFoundAndRewritten() {
      view.findImpressionURI("<div>ad</div>");
      // Markup with no impression image leaves the field as an empty string, not null.
      assertEquals("", view.mraidImpressionUriStr);

      view.findImpressionURI("<div>ad</div><img src='http://events.evriria.com/t?ev=22&id=7' width='1'>");
      // The found URL keeps its host and id, and only the ev parameter is expected to change.
      assertEquals("http://events.evriria.com/t?ev=18&id=7", view.mraidImpressionUriStr);
   }

   @Test
   public void playPauseListenerPausesAndResumesAndCleanupDestroys() {
      // The view hands its play/pause listener to the Recorder, and its calls map to the WebView's
      // onPause and onResume.
      recorder.playPauseListener.onPause();
      assertTrue(shadowOf(view).wasOnPauseCalled());
      recorder.playPauseListener.onPlay();
      assertTrue(shadowOf(view).wasOnResumeCalled());

      // The listener is taken before cleanup, so the test can check that cleanup cleared its ad
      // view.
      MraidJavascriptInterfaceListener listener = view.getMraidJavascriptInterfaceListener();
      view.cleanup();
      assertTrue(shadowOf(view).wasDestroyCalled());
      assertNull(listener.getAdView());
   }
}
