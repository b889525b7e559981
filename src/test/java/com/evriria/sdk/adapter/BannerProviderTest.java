package com.evriria.sdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.widget.FrameLayout;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.Recorder;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerProviderTest
{
    /**
     * A partner integration whose load answers the outcome the test sets: "loaded", "failed",
     * or nothing at all. Its terminations are recorded beside the caller's lines.
     */
    private static class TestBanner extends AbstractCustomBannerProvider
    {
        final AtomicInteger inits = new AtomicInteger();
        final AtomicInteger loads = new AtomicInteger();
        final String outcome;
        final Recorder recorder;
        volatile String state = null;


        TestBanner(long timeoutMillis, String outcome, Recorder recorder)
        {
            super("Test", timeoutMillis);
            this.outcome = outcome;
            this.recorder = recorder;
        }


        @Override
        protected void initializePartnerAd()
        {
            inits.incrementAndGet();
        }


        @Override
        protected void loadPartnerAd()
        {
            loads.incrementAndGet();
            state = outcome;
        }


        @Override
        protected boolean hasPartnerAdLoaded()
        {
            return "loaded".equals(state);
        }


        @Override
        protected boolean hasPartnerAdFailedToLoad()
        {
            return "failed".equals(state);
        }


        @Override
        protected void terminatePartnerAd()
        {
            recorder.lines.add("terminate");
        }


        /** The registry looks banners up by hash: a hook set for this thread runs at its next lookup. */
        static final ThreadLocal<Runnable> onLookup = new ThreadLocal<Runnable>();


        @Override
        public int hashCode()
        {
            Runnable hook = onLookup.get();
            onLookup.remove();

            if (hook != null)
            {
                hook.run();
            }

            return super.hashCode();
        }
    }


    private static Properties request(Recorder recorder, String controllerId, Object... keysAndValues)
    {
        Properties properties = recorder.request(controllerId, keysAndValues);
        properties.put("viewGroup", new FrameLayout(RuntimeEnvironment.getApplication()));
        return properties;
    }


    @Test
    public void loadedBannerReportsLoadAndImpression() throws Exception
    {
        Recorder recorder = new Recorder("banner-load");
        TestBanner banner = new TestBanner(2000, "loaded", recorder);

        banner.initInstance(request(recorder, "banner-load"));
        banner.requestAd();

        recorder.expect("onProviderAttempt", "AD_LOADED", "AD_IMPRESSION");
        recorder.expectNothing();
        assertEquals(1, banner.inits.get());
    }


    @Test
    public void failedOrTimedOutBannerReportsFailureAndTerminates() throws Exception
    {
        Recorder recorder = new Recorder("banner-fail");
        TestBanner failing = new TestBanner(2000, "failed", recorder);
        failing.initInstance(request(recorder, "banner-fail"));
        failing.requestAd();
        recorder.expect("onProviderAttempt", "onProviderFailure", "terminate");

        TestBanner silent = new TestBanner(100, null, recorder);
        silent.initInstance(request(recorder, "banner-fail"));
        silent.requestAd();
        recorder.expect("onProviderAttempt", "onProviderFailure", "terminate", "terminate");
    }


    @Test
    public void preloadReportsReadyAndNextRequestShows() throws Exception
    {
        Recorder recorder = new Recorder("banner-preload");
        TestBanner banner = new TestBanner(2000, "loaded", recorder);

        banner.initInstance(request(recorder, "banner-preload", "isPreload", Boolean.TRUE));
        banner.requestAd();
        recorder.expect("onProviderAttempt", "PRELOAD_READY");
        assertEquals(0, banner.loads.get());

        banner.initInstance(request(recorder, "banner-preload"));
        banner.requestAd();
        recorder.expect("INTERNAL_SHOW_ATTEMPTED", "AD_LOADED", "AD_IMPRESSION");
        assertEquals(1, banner.loads.get());
        assertEquals(1, banner.inits.get());
    }


    @Test
    public void partnerClickIsForwardedAndDismissalFinishes() throws Exception
    {
        Recorder recorder = new Recorder("banner-events");
        TestBanner banner = new TestBanner(2000, "loaded", recorder);
        banner.initInstance(request(recorder, "banner-events"));

        banner.onEvriRiaEvent(EvriRiaEvent.AD_CLICKED, null);
        banner.onEvriRiaEvent(EvriRiaEvent.AD_DISMISSED, null);

        recorder.expect("AD_CLICKED", "onProviderFinished");
    }


    @Test
    public void killBannerTerminatesOnlyThatControllersBanners() throws Exception
    {
        Recorder recorder = new Recorder("banner-kill");
        Recorder otherRecorder = new Recorder("banner-kill-other");
        TestBanner first = new TestBanner(3000, null, recorder);
        TestBanner second = new TestBanner(3000, null, recorder);
        TestBanner other = new TestBanner(3000, null, otherRecorder);
        first.initInstance(request(recorder, "banner-kill"));
        second.initInstance(request(recorder, "banner-kill"));
        other.initInstance(request(otherRecorder, "banner-kill-other"));
        first.requestAd();
        second.requestAd();
        other.requestAd();

        AbstractCustomBannerProvider.killBanner("banner-kill");

        recorder.expect("onProviderAttempt", "onProviderAttempt", "terminate", "terminate");
        otherRecorder.expect("onProviderAttempt");
        assertEquals(0, otherRecorder.lines.size());
    }


    @Test
    public void bannerFailingOnTimerThreadDuringKillBannerLeavesKillWorking() throws Exception
    {
        Recorder recorder = new Recorder("banner-race");
        final Recorder failRecorder = new Recorder("banner-race-fail");
        TestBanner killed = new TestBanner(5000, null, recorder);
        final TestBanner failing = new TestBanner(5000, null, failRecorder);
        killed.initInstance(request(recorder, "banner-race"));
        failing.initInstance(request(failRecorder, "banner-race-fail"));
        killed.requestAd();
        failing.requestAd();
        recorder.expect("onProviderAttempt");
        failRecorder.expect("onProviderAttempt");

        // While killBanner looks up its first banner, the other one fails on its timer thread.
        TestBanner.onLookup.set(new Runnable()
        {
            @Override
            public void run()
            {
                failing.state = "failed";

                try
                {
                    failRecorder.expect("onProviderFailure", "terminate");
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });
        AbstractCustomBannerProvider.killBanner("banner-race");

        recorder.expect("terminate");
    }


    @Test
    public void requestWithoutViewGroupIsRefusedBeforeInitialization() throws Exception
    {
        Recorder recorder = new Recorder("banner-noview");
        TestBanner banner = new TestBanner(2000, "loaded", recorder);

        try
        {
            banner.initInstance(recorder.request("banner-noview"));
            fail("a request without a viewGroup was accepted");
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals(0, banner.inits.get());
        }
    }
}
