package com.evriria.sdk.adapter;

import android.view.ViewGroup;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.EvriRiaEventListener;
import com.evriria.sdk.controller.listener.EvriRiaEventListenerLocator;
import com.evriria.sdk.utils.EvriRiaLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * For doing third-party banner integrations.
 * This class is abstract.  Every third-party banner integration must extend from this class
 * in order to perform the integration.
 */
public abstract class AbstractCustomBannerProvider extends AbstractCustomProvider implements EvriRiaEventListener
{
    private static final String LOG_TAG = AbstractCustomBannerProvider.class.getName();
    /**
     * Maps each live banner to the controller ID it was registered under. Several banners may
     * share one ID, and killBanner terminates all of them together. The timer thread removes a
     * failed banner while the caller's thread registers and kills, so the map is synchronized.
     */
    private static Map<AbstractCustomBannerProvider, String> instances = Collections.synchronizedMap(new HashMap<AbstractCustomBannerProvider, String>());

    protected ViewGroup viewGroup = null;
    private boolean isLastRequestPreload = false;
    private boolean isPreload = false;


    protected AbstractCustomBannerProvider(String adapterName, long defaultCustomTimeoutMillis)
    {
        // The adapter name is prefixed with "AS" to tell it apart from other adapters.
        super("AS" + adapterName);

        // A non-positive default falls back to 6000 ms. The programmatic timeout starts from the
        // same value.
        timeoutMillis = (defaultCustomTimeoutMillis <= 0) ? 6000L : defaultCustomTimeoutMillis;
        programmaticTimeoutMillis = timeoutMillis;
    }


    @Override
    protected void initNewInstance(Properties properties) throws JSONException
    {
        configureRequest(properties);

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
    protected void initExistingInstance(Properties properties)
    {
        configureRequest(properties);
    }


    @Override
    protected void configureRequest(Properties properties)
    {
        super.configureRequest(properties);

        // Only a Boolean.TRUE value marks a preload. A missing key or any other value means a
        // normal request.
        isPreload = Boolean.TRUE.equals(properties.get("isPreload"));

        // A viewGroup is mandatory. Both init paths call this method first, so a missing one
        // throws before the partner is initialized.
        if (properties.get("viewGroup") != null)
        {
            viewGroup = (ViewGroup)properties.get("viewGroup");
        }
        else
        {
            throw new IllegalArgumentException("properties does not contain viewGroup");
        }
    }


    @Override
    public void requestAd()
    {
        // Runs on every request, preloads included. Re-registering the same instance only
        // overwrites its controller ID.
        registerBanner(this.controllerId, this);

        // A preload request only reports PRELOAD_READY and never touches the partner. The next
        // non-preload request is treated as the show of that preload: it fires
        // INTERNAL_SHOW_ATTEMPTED and then does the actual load. It skips onProviderAttempt, which
        // was already reported during the preload.
        if (isPreload || isLastRequestPreload)
        {
            if (isPreload)
            {
                if (providerListener != null)
                {
                    providerListener.onProviderAttempt();
                }

                EvriRiaEventListenerLocator.fireEvent(this.controllerId, EvriRiaEvent.PRELOAD_READY);
                isLastRequestPreload = true;

                return;
            }
            else if (this.isLastRequestPreload)
            {
                EvriRiaEventListenerLocator.fireEvent(this.controllerId, EvriRiaEvent.INTERNAL_SHOW_ATTEMPTED);
                isLastRequestPreload = false;
            }
        }
        else
        {
            if (providerListener != null)
            {
                providerListener.onProviderAttempt();
            }

            isLastRequestPreload = false;
        }

        // The worker starts before loadPartnerAd. If that call throws, the exception is only
        // logged, and the failure still surfaces when the worker times out.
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
                onAdLoaded();
            }

            @Override
            protected void onTaskFailed()
            {
                onAdFailed();
            }

            @Override
            protected void onTaskTimedOut()
            {
                // onAdFailed has already called terminatePartnerAd, so it runs twice on timeout.
                // Implementations must tolerate repeated calls.
                EvriRiaLog.d(LOG_TAG, "Partner's ad showing timed out after "+timeoutMillis+" millis");
                onAdFailed();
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


    /**
     * A banner reports its impression as soon as it has loaded.
     */
    private void onAdLoaded()
    {
        try
        {
            EvriRiaEventListenerLocator.fireEvent(this.controllerId, EvriRiaEvent.AD_LOADED);
            EvriRiaEventListenerLocator.fireEvent(this.controllerId, EvriRiaEvent.AD_IMPRESSION);
        }
        catch (Exception e)
        {
            EvriRiaLog.e(LOG_TAG, "Exception caught", e);
        }
    }


    private void onAdFailed()
    {
        try
        {
            if (providerListener != null)
            {
                providerListener.onProviderFailure();

            }

            terminatePartnerAd();
            // Unregisters the banner so that a later killBanner does not terminate it again.
            instances.remove(this);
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
                case AD_CLICKED:
                    EvriRiaEventListenerLocator.fireEvent(controllerId, EvriRiaEvent.AD_CLICKED);
                    break;

                // Dismissal is reported to the provider listener only and is not forwarded to the
                // controller.
                case AD_DISMISSED:
                    if (providerListener != null)
                    {
                        providerListener.onProviderFinished();
                    }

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
     * Performs the initialization required for the partner's banner ad.
     * Exceptions thrown here are caught and logged.
     * @throws JSONException if there is an error parsing the partner data
     */
    protected abstract void initializePartnerAd() throws JSONException;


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
     * Releases the partner ad resources used by this banner.
     */
    protected abstract void terminatePartnerAd();


    /**
     * Registers a banner instance under its controller ID so it can later be killed with {@link #killBanner}.
     * @param controllerId controller ID of the banner instance
     * @param bannerInstance the banner instance to register
     */
    protected static void registerBanner(String controllerId, AbstractCustomBannerProvider bannerInstance)
    {
        instances.put(bannerInstance, controllerId);
    }


    /**
     * Terminates and unregisters all banner instances registered under the given controller ID.
     * @param controllerId controller of the banner instance that we will kill
     */
    public static void killBanner(String controllerId)
    {
        // Matches are collected first and removed afterwards, because removing entries from the
        // map while iterating keySet() would throw ConcurrentModificationException. The map is
        // locked while it is iterated.
        Set<AbstractCustomBannerProvider> providersToRemove = new HashSet<AbstractCustomBannerProvider>();

        synchronized (instances)
        {
            for (AbstractCustomBannerProvider instance : instances.keySet())
            {
                if (instances.get(instance).equals(controllerId))
                {
                    providersToRemove.add(instance);
                }
            }
        }

        for (AbstractCustomBannerProvider provider : providersToRemove)
        {
            provider.terminatePartnerAd();
            instances.remove(provider);
        }
    }


    /**
     * Polls a partner ad task every 500 milliseconds.
     * Subclasses must implement {@link #hasTaskSucceeded()} and {@link #hasTaskFailed()}.
     * If the timeout period is reached and the task hasn't succeeded or failed, {@link #onTaskTimedOut()} is invoked.
     */
    private abstract class AdWorker
    {
        private Timer timer = null;
        private long startTime = 0;


        protected void start()
        {
            // java.util.Timer runs its tasks on its own background thread, so every check and
            // callback below runs off the UI thread.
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

                        // Elapsed time is compared before the checks, but success and failure take
                        // priority over timeout on the same tick. Timeout needs elapsed time
                        // strictly greater than the limit. With 6000 ms and 500 ms ticks, the tick
                        // at 6000 ms does not time out; the one at about 6500 ms does.
                        if ((System.currentTimeMillis() - startTime) > timeoutMillis)
                        {
                            hasTaskTimedOut = true;
                        }

                        if (hasTaskSucceeded())
                        {
                            // stop() comes before the callback so the outcome is handled once.
                            // Timer.cancel() called from inside a running task makes that task the
                            // last one.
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
                        // An exception thrown by a check is logged and polling continues on the
                        // next tick, so a throwing check ends in a timeout.
                        EvriRiaLog.e(LOG_TAG, "Exception caught", e);
                    }
                }
            };

            // The first check runs immediately (delay 0), then every 500 ms.
            timer.scheduleAtFixedRate(timerTask, 0, 500);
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
