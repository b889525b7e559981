/*
 * Runs a banner and an interstitial integration through the SDK's flow and prints the lines each
 * caller's Recorder receives. The banner loads an MRAID creative into a FrameLayout of a
 * Robolectric activity. The test calls the bridge's ready handshake itself, flushes the main
 * looper, prints up to AD_IMPRESSION and kills the banner by its controller id. The interstitial
 * is then preloaded and shown with the same providerAd, and its lines are printed up to
 * onProviderFinished.
 */
package com.evriria.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.EvriRiaVirtualCurrency;
import com.evriria.sdk.Recorder;
import com.evriria.sdk.adapter.AbstractCustomBannerProvider;
import com.evriria.sdk.adapter.AbstractCustomInterstitialProvider;
import com.evriria.sdk.adapter.asaerserv.mraid.MraidState;
import com.evriria.sdk.controller.listener.MraidBannerJavascriptInterfaceListener;
import com.evriria.sdk.model.ad.ThirdPartyProviderAd;
import com.evriria.sdk.view.component.ASMraidWebView;
import com.evriria.sdk.view.component.MraidJavascriptInterface;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example. It plays the SDK's caller and the host app around a small banner and a
 * small interstitial integration, and prints what reaches the controller's listener (event names)
 * and the ProviderListener (its calls). Run it with: mvn -B -q test -Dtest=Example
 * and, for another creative, -Dcreative=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Used when no creative file is given. It registers a ready listener, the condition the
     * bridge's readiness check looks for.
     */
    private static final String CREATIVE = "<html><body><script src=\"mraid.js\"></script><div>Example ad</div><script>mraid.addEventListener('ready', function() { console.log('shown'); });</script></body></html>";


    /**
     * A banner integration whose partner ad is an MRAID creative, shown in the request's
     * viewGroup. It has loaded once the creative reaches the MRAID default state.
     */
    private static class MraidBanner extends AbstractCustomBannerProvider
    {
        private final String creative;
        /**
         * Volatile because hasPartnerAdLoaded reads it, and run() reaches into it to get the
         * JavaScript bridge.
         */
        private volatile ASMraidWebView adView = null;


        MraidBanner(String creative)
        {
            super("MraidExample", 3000);
            this.creative = creative;
        }


        @Override
        protected void initializePartnerAd()
        {
        }


        @Override
        protected void loadPartnerAd()
        {
            // The view is built from the base class's viewGroup, providerListener, controllerId
            // and timeoutMillis. The viewGroup here is the container that run() put in the
            // request.
            adView = new ASMraidWebView(viewGroup.getContext(), new MraidBannerJavascriptInterfaceListener(), providerListener,
                    controllerId, timeoutMillis);
            viewGroup.addView(adView);
            adView.loadAd(creative);
        }


        @Override
        protected boolean hasPartnerAdLoaded()
        {
            // The load counts as done only once the MRAID state is DEFAULT, which the ready
            // handshake in run() brings about.
            return adView != null && adView.getMraidState() == MraidState.DEFAULT;
        }


        @Override
        protected boolean hasPartnerAdFailedToLoad()
        {
            // Never reports failure, so a creative that never becomes ready ends only by the
            // timeout.
            return false;
        }


        @Override
        protected void terminatePartnerAd()
        {
            // The view is removed from its parent before cleanup. adView is not checked for null,
            // so this assumes loadPartnerAd has run.
            viewGroup.removeView(adView);
            adView.cleanup();
            System.out.println("banner's partner ad terminated");
        }
    }


    /**
     * An interstitial integration whose partner loads at once and, once shown, reports an
     * impression, a completed video and a dismissal.
     */
    private static class ExampleInterstitial extends AbstractCustomInterstitialProvider
    {
        /**
         * Volatile so the flag set in loadPartnerAd is seen by whichever thread asks
         * hasPartnerAdLoaded.
         */
        private volatile boolean loaded = false;


        ExampleInterstitial()
        {
            // Gives a 3000 ms timeout, the same as the banner's.
            super("Example", 3000, 50);
        }


        @Override
        protected void initializePartnerAd()
        {
        }


        @Override
        protected boolean hasPartnerAdInitialized()
        {
            return true;
        }


        @Override
        protected boolean hasPartnerAdFailedToInitialize()
        {
            return false;
        }


        @Override
        protected void loadPartnerAd()
        {
            loaded = true;
        }


        @Override
        protected boolean hasPartnerAdLoaded()
        {
            return loaded;
        }


        @Override
        protected boolean hasPartnerAdFailedToLoad()
        {
            return false;
        }


        @Override
        protected void showPartnerAd()
        {
            // Show reports its own partner events, and these produce the printed lines that end
            // with onProviderFinished.
            onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
            onEvriRiaEvent(EvriRiaEvent.VIDEO_COMPLETED, null);
            onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);
        }


        @Override
        protected void terminatePartnerAd()
        {
        }
    }


    /** Prints what the caller receives, up to and including the given line. */
    private static void printUntil(Recorder caller, String last) throws InterruptedException
    {
        String line;

        do
        {
            // Waits up to five seconds per line. On timeout, poll returns null, which is printed
            // and ends the loop.
            line = caller.lines.poll(5, TimeUnit.SECONDS);
            System.out.println("  " + line);
        }
        while (line != null && !line.equals(last));
    }


    @Test
    public void run() throws Exception
    {
        String creativeFile = System.getProperty("creative");
        // A creative file given by -Dcreative is read whole as UTF-8 in place of the built-in
        // markup.
        String creative = (creativeFile == null) ? CREATIVE : new String(Files.readAllBytes(Paths.get(creativeFile)), "UTF-8");

        // A started activity with a FrameLayout as its content gives the banner a real view tree
        // to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        System.out.println("Banner (creative: " + ((creativeFile == null) ? "built in" : creativeFile) + "):");
        Recorder bannerCaller = new Recorder("example-banner");
        Properties bannerRequest = bannerCaller.request("example-banner", "viewGroup", container);
        MraidBanner banner = new MraidBanner(creative);
        banner.initInstance(bannerRequest);
        banner.requestAd();

        // The page's JavaScript: the script's last line calls checkReady, and once the creative has added
        // its ready listener the ready check calls isReady.
        MraidJavascriptInterface bridge = (MraidJavascriptInterface)shadowOf(banner.adView).getJavascriptInterface("mraidBridge");
        bridge.checkReady();
        bridge.isReady();
        // Runs everything posted to the UI thread, so the callbacks triggered by the handshake
        // reach the Recorder before printing.
        shadowOf(Looper.getMainLooper()).idle();
        printUntil(bannerCaller, "AD_IMPRESSION");
        System.out.println("  MRAID state: " + bridge.getState());
        // The banner is ended by the controller id used in its request.
        AbstractCustomBannerProvider.killBanner("example-banner");

        System.out.println("Interstitial:");
        Recorder interstitialCaller = new Recorder("example-interstitial");
        // The same providerAd, with a null event URL, serves both the preload and the show
        // request.
        ThirdPartyProviderAd providerAd = new ThirdPartyProviderAd(new EvriRiaVirtualCurrency(true, null));
        ExampleInterstitial interstitial = new ExampleInterstitial();
        interstitial.initInstance(interstitialCaller.request("example-interstitial", "isPreload", Boolean.TRUE, "providerAd", providerAd));
        interstitial.requestAd();
        // Printing stops at PRELOAD_READY because a preload does not show. The second, plain
        // request then shows the preloaded ad.
        printUntil(interstitialCaller, "PRELOAD_READY");

        interstitial.initInstance(interstitialCaller.request("example-interstitial", "providerAd", providerAd));
        interstitial.requestAd();
        printUntil(interstitialCaller, "onProviderFinished");
    }
}
