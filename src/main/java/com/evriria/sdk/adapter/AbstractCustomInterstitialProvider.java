package com.evriria.sdk.adapter;

import android.text.TextUtils;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.EvriRiaEventListener;
import com.evriria.sdk.EvriRiaVirtualCurrency;
import com.evriria.sdk.controller.command.FireEventCommand;
import com.evriria.sdk.controller.listener.EvriRiaEventListenerLocator;
import com.evriria.sdk.model.ad.ThirdPartyProviderAd;
import com.evriria.sdk.utils.EvriRiaLog;

import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * For doing third-party interstitial integrations.
 * This class is abstract.  Every third-party interstitial integration must extend from this class
 * in order to perform the integration.
 */
public abstract class AbstractCustomInterstitialProvider extends AbstractCustomProvider implements EvriRiaEventListener
{
    private static final String LOG_TAG = AbstractCustomInterstitialProvider.class.getName();

    private long pollingDurationMillis = 500;
    private boolean isPreload = false;
    private boolean isLastRequestPreload = false;
    /**
     * Starts true so that a show without a prior preload is allowed. preloadAd sets it false until
     * its load succeeds, and showAd ignores requests while it is false.
     */
    private boolean preloadReady = true;
    private EvriRiaVirtualCurrency virtualCurrency = null;
    private boolean isAdSuccessfullyInitialized = false;
    private boolean isInitializationInProgress = false;
    /**
     * Counts initialization attempts, not failures. initAd decrements it on every call, so after
     * five calls initExistingInstance stops retrying even if each attempt timed out.
     */
    private int remainingInitRetries = 5;


    protected AbstractCustomInterstitialProvider(String adapterName, long defaultCustomTimeoutMillis)
    {
        this(adapterName, defaultCustomTimeoutMillis, 500);
    }


    protected AbstractCustomInterstitialProvider(String adapterName, long defaultCustomTimeoutMillis,
            long defaultPollingDurationMillis)
    {
        // The adapter name is prefixed with "AS" to tell it apart from other adapters.
        super("AS" + adapterName);

        timeoutMillis = (defaultCustomTimeoutMillis <= 0) ? 6000L : defaultCustomTimeoutMillis;
        programmaticTimeoutMillis = timeoutMillis;
        // Used unchecked as the polling period, so it must be positive or every start() throws.
        pollingDurationMillis = defaultPollingDurationMillis;
    }


    @Override
    protected void initNewInstance(Properties properties) throws JSONException
    {
        configureRequest(properties);
        initAd();
    }


    @Override
    protected void initExistingInstance(Properties properties)
    {
        configureRequest(properties);

        // The partner state is also checked directly, so a partner that finished initializing
        // after its worker timed out is not initialized again.
        if (! isAdSuccessfullyInitialized && ! hasPartnerAdInitialized())
        {
            if (remainingInitRetries < 1)
            {
                EvriRiaLog.v(LOG_TAG, "Skipping partner ad initialization because the number of retries has exceeded");
            }
            else if (isInitializationInProgress)
            {
                EvriRiaLog.v(LOG_TAG, "Skipping partner ad initialization because initialization is currently in progress");
            }
            else
            {
                initAd();
            }
        }
    }


    @Override
    protected void configureRequest(Properties properties)
    {
        super.configureRequest(properties);

        isPreload = Boolean.TRUE.equals(properties.get("isPreload"));

        try
        {
            ThirdPartyProviderAd providerAd = getProviderAd();
            virtualCurrency = providerAd.getVirtualCurrency();
        }
        catch (IllegalArgumentException e)
        {
            // The virtual currency is left unchanged
        }
    }


    private void initAd()
    {
        --remainingInitRetries;
        // Cleared on success, failure and timeout alike, so a later initExistingInstance can retry
        // once the current attempt ends.
        isInitializationInProgress = true;

        new AdWorker()
        {
            @Override
            protected boolean hasTaskSucceeded()
            {
                return hasPartnerAdInitialized();
            }


            @Override
            protected boolean hasTaskFailed()
            {
                return hasPartnerAdFailedToInitialize();
            }


            @Override
            protected void onTaskSuccess()
            {
                isInitializationInProgress = false;
                isAdSuccessfullyInitialized = true;
            }


            @Override
            protected void onTaskFailed()
            {
                isInitializationInProgress = false;
                EvriRiaLog.w(LOG_TAG, "Failed to initialize partner's ad");
            }


            @Override
            protected void onTaskTimedOut()
            {
                isInitializationInProgress = false;
                EvriRiaLog.w(LOG_TAG, "Timed out initializing partner's ad");
            }
        }.start();

        try
        {
            initializePartnerAd();
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    @Override
    public void requestAd()
    {
        // There are three cases. A plain request reports an attempt, then loads and shows. A
        // preload request reports an attempt and only loads. A request following a preload fires
        // INTERNAL_SHOW_ATTEMPTED and shows the already loaded ad, without reporting a second
        // attempt or reloading.
        if (! isPreload && ! isLastRequestPreload)
        {
            if (providerListener != null)
            {
                providerListener.onProviderAttempt();
            }

            loadAndShowAd();
            isLastRequestPreload = false;
        }
        else if (isPreload)
        {
            if (providerListener != null)
            {
                providerListener.onProviderAttempt();
            }

            preloadAd();
            isLastRequestPreload = true;
        }
        else if (isLastRequestPreload)
        {
            EvriRiaEventListenerLocator.fireEvent(this.controllerId, EvriRiaEvent.INTERNAL_SHOW_ATTEMPTED);
            showAd();
            isLastRequestPreload = false;
        }
    }


    private void loadAndShowAd()
    {
        // Reset so that a failed earlier preload cannot block the show that follows this plain
        // load.
        preloadReady = true;

        new AdWorker()
        {
            @Override
            protected boolean hasTaskSucceeded()
            {
                return hasPartnerAdLoaded();
            }


            @Override
            protected boolean hasTaskFailed()
            {
                return hasPartnerAdFailedToLoad();
            }


            @Override
            protected void onTaskSuccess()
            {
                EvriRiaLog.v(LOG_TAG, "Partner's ad successfully loaded");

                if (virtualCurrency != null && virtualCurrency.isEnabled())
                {
                    // Report that the virtual currency is ready
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.VC_READY, virtualCurrency);
                }

                // Runs on the timer thread, so showPartnerAd is also called from that background
                // thread.
                showAd();
            }


            @Override
            protected void onTaskFailed()
            {
                EvriRiaLog.v(LOG_TAG, "Partner's ad failed to load");
                adFailed();
            }


            @Override
            protected void onTaskTimedOut()
            {
                EvriRiaLog.d(LOG_TAG, "Partner's ad loading timed out after "+timeoutMillis+" millis");
                adFailed();
                terminatePartnerAd();
            }
        }.start();

        try
        {
            loadPartnerAd();
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    private void preloadAd()
    {
        preloadReady = false;

        new AdWorker()
        {
            @Override
            protected boolean hasTaskSucceeded()
            {
                return hasPartnerAdLoaded();
            }


            @Override
            protected boolean hasTaskFailed()
            {
                return hasPartnerAdFailedToLoad();
            }


            @Override
            protected void onTaskSuccess()
            {
                preloadReady = true;
                EvriRiaLog.v(LOG_TAG, "Partner's ad successfully preloaded");

                if (virtualCurrency != null && virtualCurrency.isEnabled())
                {
                    // Report that the virtual currency is ready
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.VC_READY, virtualCurrency);
                }

                EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.PRELOAD_READY);
            }


            @Override
            protected void onTaskFailed()
            {
                preloadReady = false;
                EvriRiaLog.v(LOG_TAG, "Partner's ad failed to preload");
                adFailed();
            }


            @Override
            protected void onTaskTimedOut()
            {
                EvriRiaLog.d(LOG_TAG, "Partner's ad preloading timed out after "+timeoutMillis+" millis");
                adFailed();
                terminatePartnerAd();
            }
        }.start();

        try
        {
            loadPartnerAd();
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    private void showAd()
    {
        // An ignored show starts no worker and reports no failure to the listener.
        if (! preloadReady)
        {
            EvriRiaLog.v(LOG_TAG, "Trying to show ad before preload is ready.  Ignoring request.");
        }
        else
        {
            new AdWorker()
            {
                @Override
                protected boolean hasTaskSucceeded()
                {
                    return hasPartnerAdShown();
                }


                @Override
                protected boolean hasTaskFailed()
                {
                    return hasPartnerAdFailedToShow();
                }


                @Override
                protected void onTaskSuccess()
                {
                    // Nothing to do; the impression is reported through onEvriRiaEvent.
                }


                @Override
                protected void onTaskFailed()
                {
                    EvriRiaLog.v(LOG_TAG, "Partner's ad failed to show");
                    adFailed();
                }


                @Override
                protected void onTaskTimedOut()
                {
                    EvriRiaLog.d(LOG_TAG, "Partner's ad showing timed out after "+timeoutMillis+" millis");
                    adFailed();
                    terminatePartnerAd();
                }
            }.start();

            try
            {
                showPartnerAd();
            }
            catch (Exception e)
            {
                EvriRiaLog.e(LOG_TAG, "Exception caught", e);
            }
        }
    }


    /**
     * Helper method that notifies the provider listener that the ad has failed.
     */
    private void adFailed()
    {
        try
        {
            if (providerListener != null)
            {
                providerListener.onProviderFailure();
                // The preload flag is cleared only when a listener is present. With it cleared,
                // the next request loads afresh instead of showing.
                isLastRequestPreload = false;
            }
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    /**
     * Handles specific ad events dispatched by EvriRia.
     */
    @Override
    public void onEvriRiaEvent(EvriRiaEvent event, List<Object> eventArguments)
    {
        try
        {
            switch (event)
            {
                // The partner's impression is reported to the controller as AD_LOADED followed by
                // AD_IMPRESSION. The partner's own AD_LOADED is dropped below for that reason.
                case AD_IMPRESSION:
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.AD_LOADED);
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.AD_IMPRESSION);
                    break;

                case AD_CLICKED:
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.AD_CLICKED);
                    break;

                case VIDEO_START:
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.VIDEO_START);
                    break;

                case VIDEO_COMPLETED:
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.VIDEO_COMPLETED);

                    // The reward requires enabled virtual currency. The event URL is fired only
                    // when it is non-empty, but VC_REWARDED is fired either way.
                    if (virtualCurrency != null && virtualCurrency.isEnabled())
                    {
                        final String eventUrl = virtualCurrency.getEventUrl();

                        if (!TextUtils.isEmpty(eventUrl))
                        {
                            // Fire the virtual currency event URL
                            FireEventCommand cmd = new FireEventCommand(eventUrl);
                            cmd.execute();
                        }

                        EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.VC_REWARDED, virtualCurrency);
                    }

                    break;

                case AD_LOADED:
                    break;

                case AD_DISMISSED:
                    // AD_COMPLETED always precedes AD_DISMISSED, 500 ms apart. The sleep blocks
                    // whichever thread delivered this event. If it is interrupted, the trace is
                    // printed and dismissal still fires.
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.AD_COMPLETED);

                    try{Thread.sleep(500);}
                    catch (InterruptedException e){e.printStackTrace();}

                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.AD_DISMISSED);

                    if (providerListener != null)
                    {
                        providerListener.onProviderFinished();
                    }
                    break;

                // Partner failures are detected by polling hasPartnerAdFailedTo*, not through this
                // event.
                case AD_FAILED:
                    break;

                default:
                    EvriRiaLog.d(LOG_TAG, "Our adapter currently does not handle event "+event.name()+".  It will be ignored.");
                    break;
            }
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    /**
     * Prints a message to logcat if ad event is notified by third-party partner but doesn't have an
     * EvriRia counterpart.
     *
     * @param eventName the event's name
     */
    protected void onUnsupportedPartnerEvent(String eventName)
    {
        try
        {
            EvriRiaLog.i(LOG_TAG, "The following ad event by our partner cannot be mapped to EvriRia ad events and " +
                    "will be ignored: "+eventName);
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    /**
     * Instructs the partner ad provider to initialize the partner's ad.  The outcome is polled through
     * {@link #hasPartnerAdInitialized()} and {@link #hasPartnerAdFailedToInitialize()}.
     * Exceptions thrown here are caught and logged.
     *
     * @throws JSONException if there is an error while parsing the partner data
     */
    protected abstract void initializePartnerAd() throws JSONException;


    /**
     * Checks if the partner's ad has been successfully initialized.  This method is polled repeatedly until it
     * returns true, {@link #hasPartnerAdFailedToInitialize()} returns true, or the timeout elapses, so it must not block.
     *
     * @return true if partner's ad successfully initialized, false otherwise
     */
    protected abstract boolean hasPartnerAdInitialized();


    /**
     * Checks if the partner's ad has failed to initialize.  This method is polled repeatedly until it
     * returns true, {@link #hasPartnerAdInitialized()} returns true, or the timeout elapses, so it must not block.
     *
     * @return true if partner's ad failed to initialize, false otherwise
     */
    protected abstract boolean hasPartnerAdFailedToInitialize();


    /**
     * Instructs the partner ad provider to load the partner's ad.  The outcome is polled through
     * {@link #hasPartnerAdLoaded()} and {@link #hasPartnerAdFailedToLoad()}.
     */
    protected abstract void loadPartnerAd();


    /**
     * Sees if the partner's ad has loaded successfully.  This method is polled repeatedly until it returns true,
     * {@link #hasPartnerAdFailedToLoad()} returns true, or the timeout elapses, so it must not block.
     *
     * @return true if partner's ad successfully loaded, false otherwise
     */
    protected abstract boolean hasPartnerAdLoaded();


    /**
     * Checks if the partner's ad has failed to load.  This method is polled repeatedly until it returns true,
     * {@link #hasPartnerAdLoaded()} returns true, or the timeout elapses, so it must not block.
     *
     * @return true if partner's ad failed to load, false otherwise
     */
    protected abstract boolean hasPartnerAdFailedToLoad();


    /**
     * Instructs partner framework to display their ad.  The outcome is polled through
     * {@link #hasPartnerAdShown()} and {@link #hasPartnerAdFailedToShow()}.
     */
    protected abstract void showPartnerAd();


    /**
     * Sees whether the partner's ad has successfully shown.  This method is polled repeatedly until it returns true,
     * {@link #hasPartnerAdFailedToShow()} returns true, or the timeout elapses, so it must not block.
     *
     * @return true if partner's ad successfully shows, false otherwise
     */
    protected boolean hasPartnerAdShown()
    {
        // With this default the show worker succeeds on its first tick. Subclasses that cannot
        // observe the show never time it out.
        return true;
    }


    /**
     * Checks if the partner's ad has failed to show.  This method is polled repeatedly until it returns true,
     * {@link #hasPartnerAdShown()} returns true, or the timeout elapses, so it must not block.
     *
     * @return true if partner's ad failed to show, false otherwise
     */
    protected boolean hasPartnerAdFailedToShow()
    {
        return false;
    }


    /**
     * Releases the partner ad resources used by this interstitial.
     */
    protected abstract void terminatePartnerAd();


    /**
     * Uses the same condition that gates VC_READY and VC_REWARDED.
     */
    protected boolean isVcEnabled()
    {
        return virtualCurrency != null && virtualCurrency.isEnabled();
    }


    /**
     * Polls a partner ad task every {@code pollingDurationMillis} milliseconds.
     * Subclasses must implement {@link #hasTaskSucceeded()} and {@link #hasTaskFailed()}.
     * If the timeout period is reached and the task hasn't succeeded or failed, {@link #onTaskTimedOut()} is invoked.
     */
    private abstract class AdWorker
    {
        private Timer timer = null;
        private long startTime = 0;


        protected void start()
        {
            timer = new Timer();
            startTime = System.currentTimeMillis();

            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        boolean hasTaskTimedOut = false;

                        // Success and failure win over timeout on the same tick, and timeout needs
                        // elapsed time strictly greater than the limit. With 6000 ms and 1000 ms
                        // polling, the tick at 6000 ms does not time out; the one at about 7000 ms
                        // does.
                        if ((System.currentTimeMillis() - startTime) > timeoutMillis)
                        {
                            hasTaskTimedOut = true;
                        }

                        if (hasTaskSucceeded())
                        {
                            // Stopping before the callback makes each outcome fire once.
                            // Timer.cancel() inside the running task makes it the last execution.
                            stop();
                            onTaskSuccess();
                        }
                        else if (hasTaskFailed())
                        {
                            stop();
                            onTaskFailed();
                        }
                        else if (hasTaskTimedOut)
                        {
                            stop();
                            onTaskTimedOut();
                        }
                    }
                    catch (Exception e)
                    {
                        EvriRiaLog.e(LOG_TAG, "Exception caught", e);
                    }
                }
            };

            // Runs the first check immediately on the Timer's background thread. Timer rejects a
            // non-positive period with IllegalArgumentException, so pollingDurationMillis must be
            // positive.
            timer.scheduleAtFixedRate(timerTask, 0, pollingDurationMillis);
        }


        private void stop()
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }


        protected void onTaskSuccess()
        {
        }


        protected void onTaskFailed()
        {
        }


        protected void onTaskTimedOut()
        {
        }


        protected abstract boolean hasTaskSucceeded();
        protected abstract boolean hasTaskFailed();
    }
}
