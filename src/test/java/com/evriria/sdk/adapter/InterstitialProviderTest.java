/*
 * Tests the shared interstitial flow of AbstractCustomInterstitialProvider through a subclass
 * whose partner outcomes are set by the test. Each test builds a Recorder, passes one of its
 * request Properties to initInstance and then calls requestAd. It then checks, in order, the lines
 * that the provider's callbacks and the subclass's show and terminate calls add to the same
 * Recorder. The last test feeds partner events through onEvriRiaEvent and checks that the reward
 * GET reaches a local HTTP server.
 */
package com.evriria.sdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.EvriRiaVirtualCurrency;
import com.evriria.sdk.Recorder;
import com.evriria.sdk.model.ad.ThirdPartyProviderAd;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialProviderTest
{
    /**
     * A partner integration whose initialization and load answer the outcomes the test sets
     * ("initialized", "failed", "loaded", or nothing at all). Its shows and terminations are
     * recorded beside the caller's lines.
     */
    private static class TestInterstitial extends AbstractCustomInterstitialProvider
    {
        /**
         * Counted so that tests can assert how often the provider really initialized or loaded
         * across repeated initInstance and requestAd calls.
         */
        final AtomicInteger inits = new AtomicInteger();
        final AtomicInteger loads = new AtomicInteger();
        final Recorder recorder;
        /**
         * The outcome fields are copied into the state fields on each init or load call. A null
         * outcome leaves the state answering false to both success and failure, which the provider
         * sees as still pending.
         */
        volatile String initOutcome = "initialized";
        volatile String loadOutcome = "loaded";
        volatile String initState = null;
        volatile String loadState = null;


        TestInterstitial(long timeoutMillis, Recorder recorder)
        {
            // The timeout decides how long a silent load is waited for: tests use 2000 ms where a
            // load settles and 100 ms where it should time out quickly.
            super("Test", timeoutMillis, 20);
            this.recorder = recorder;
        }


        @Override
        protected void initializePartnerAd()
        {
            inits.incrementAndGet();
            // The state takes the outcome at call time, so changing initOutcome later affects only
            // the next initialization.
            initState = initOutcome;
        }


        @Override
        protected boolean hasPartnerAdInitialized()
        {
            return "initialized".equals(initState);
        }


        @Override
        protected boolean hasPartnerAdFailedToInitialize()
        {
            return "failed".equals(initState);
        }


        @Override
        protected void loadPartnerAd()
        {
            loads.incrementAndGet();
            loadState = loadOutcome;
        }


        @Override
        protected boolean hasPartnerAdLoaded()
        {
            return "loaded".equals(loadState);
        }


        @Override
        protected boolean hasPartnerAdFailedToLoad()
        {
            return "failed".equals(loadState);
        }


        @Override
        protected void showPartnerAd()
        {
            // Show and terminate write into the caller's Recorder, so one expect call can check
            // their order against the provider's callbacks.
            recorder.lines.add("show");
        }


        @Override
        protected void terminatePartnerAd()
        {
            recorder.lines.add("terminate");
        }
    }


    /**
     * A rewarded ad whose virtual currency carries the given event URL; null is passed where no
     * reward request is checked.
     */
    private static ThirdPartyProviderAd rewardedAd(String eventUrl)
    {
        return new ThirdPartyProviderAd(new EvriRiaVirtualCurrency(true, eventUrl));
    }


    @Test
    public void initializationRetriesWhileNeitherInitializedNorInProgressFiveTimesAtMost() throws Exception
    {
        Recorder recorder = new Recorder("inter-init");
        Properties request = recorder.request("inter-init");
        TestInterstitial pending = new TestInterstitial(60000, recorder);
        // A null outcome keeps initialization pending, so the second initInstance must not start
        // another one: inits stays 1.
        pending.initOutcome = null;
        pending.initInstance(request);
        pending.initInstance(request);
        assertEquals(1, pending.inits.get());

        // Both fields are set, so the state reports failure now and every later attempt fails
        // again.
        pending.initOutcome = "failed";
        pending.initState = "failed";
        // Ten attempts 100 ms apart bring the total only to 5 (the first pending call plus four
        // retries), so the count is capped.
        for (int i = 0; i < 10; i++)
        {
            Thread.sleep(100);
            pending.initInstance(request);
        }
        assertEquals(5, pending.inits.get());

        // A provider that initialized at once is never initialized again, even after a pause.
        TestInterstitial initialized = new TestInterstitial(60000, recorder);
        initialized.initInstance(request);
        Thread.sleep(100);
        initialized.initInstance(request);
        assertEquals(1, initialized.inits.get());
    }


    @Test
    public void loadedInterstitialReportsRewardReadyAndShows() throws Exception
    {
        Recorder recorder = new Recorder("inter-load");
        TestInterstitial interstitial = new TestInterstitial(2000, recorder);

        interstitial.initInstance(recorder.request("inter-load", "providerAd", rewardedAd(null)));
        interstitial.requestAd();

        // The ad carries virtual currency, so VC_READY is expected between the attempt and the
        // show.
        recorder.expect("onProviderAttempt", "VC_READY virtual currency", "show");
    }


    @Test
    public void failedOrTimedOutLoadReportsFailure() throws Exception
    {
        Recorder recorder = new Recorder("inter-fail");
        TestInterstitial failing = new TestInterstitial(2000, recorder);
        // An explicit load failure reports failure without terminate. A silent load that outlives
        // the 100 ms timeout reports failure and also terminates the partner ad.
        failing.loadOutcome = "failed";
        failing.initInstance(recorder.request("inter-fail"));
        failing.requestAd();
        recorder.expect("onProviderAttempt", "onProviderFailure");

        TestInterstitial silent = new TestInterstitial(100, recorder);
        silent.loadOutcome = null;
        silent.initInstance(recorder.request("inter-fail"));
        silent.requestAd();
        recorder.expect("onProviderAttempt", "onProviderFailure", "terminate");
    }


    @Test
    public void preloadReportsReadyAndNextRequestShows() throws Exception
    {
        Recorder recorder = new Recorder("inter-preload");
        TestInterstitial interstitial = new TestInterstitial(2000, recorder);

        // A preload stops at PRELOAD_READY without showing. The following plain request shows
        // through INTERNAL_SHOW_ATTEMPTED, and loads stays 1, so the preloaded ad is reused.
        interstitial.initInstance(recorder.request("inter-preload", "isPreload", Boolean.TRUE, "providerAd", rewardedAd(null)));
        interstitial.requestAd();
        recorder.expect("onProviderAttempt", "VC_READY virtual currency", "PRELOAD_READY");

        interstitial.initInstance(recorder.request("inter-preload"));
        interstitial.requestAd();
        recorder.expect("INTERNAL_SHOW_ATTEMPTED", "show");
        assertEquals(1, interstitial.loads.get());
    }


    @Test
    public void showAfterFailedPreloadIsIgnored() throws Exception
    {
        Recorder recorder = new Recorder("inter-preload-fail");
        TestInterstitial interstitial = new TestInterstitial(100, recorder);
        interstitial.loadOutcome = null;
        Properties preload = recorder.request("inter-preload-fail", "isPreload", Boolean.TRUE);
        // Without a providerListener, no onProvider lines are expected, only the partner's
        // terminate.
        preload.remove("providerListener");

        interstitial.initInstance(preload);
        interstitial.requestAd();
        recorder.expect("terminate");

        // A show request after the failed preload is reported, yet expectNothing confirms that no
        // show follows.
        preload.remove("isPreload");
        interstitial.initInstance(preload);
        interstitial.requestAd();
        recorder.expect("INTERNAL_SHOW_ATTEMPTED");
        recorder.expectNothing();
    }


    @Test
    public void partnerEventsReachTheControllerAndCompletedVideoRewards() throws Exception
    {
        final CountDownLatch rewardRequested = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back to build the event
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reward", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // Only a GET counts as the reward request. Status 204 with length -1 answers with
                // no body.
                if ("GET".equals(exchange.getRequestMethod()))
                {
                    rewardRequested.countDown();
                }
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();

        try
        {
            Recorder recorder = new Recorder("inter-events");
            TestInterstitial interstitial = new TestInterstitial(2000, recorder);
            String eventUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/reward";
            interstitial.initInstance(recorder.request("inter-events", "providerAd", rewardedAd(eventUrl)));

            interstitial.onEvriRiaEvent(EvriRiaEvent.AD_IMPRESSION, null);
            interstitial.onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
            interstitial.onEvriRiaEvent(EvriRiaEvent.VIDEO_START, null);
            interstitial.onEvriRiaEvent(EvriRiaEvent.VIDEO_COMPLETED, null);
            interstitial.onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);

            // AD_LOADED appears first although the test never sends it. VIDEO_COMPLETED is
            // followed by the reward and AD_COMPLETED, and dismissal ends with onProviderFinished.
            recorder.expect("AD_LOADED", "AD_IMPRESSION", "AD_CLICKED", "VIDEO_START", "VIDEO_COMPLETED",
                    "VC_REWARDED virtual currency", "AD_COMPLETED", "AD_DISMISSED", "onProviderFinished");
            // The reward GET arrives asynchronously, so the latch waits up to five seconds for it.
            assertTrue(rewardRequested.await(5, TimeUnit.SECONDS));
        }
        finally
        {
            // Stopped in finally, so the server is released even when an assertion fails.
            server.stop(0);
        }
    }
}
