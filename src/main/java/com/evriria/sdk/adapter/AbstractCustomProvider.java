package com.evriria.sdk.adapter;

import com.evriria.sdk.controller.listener.ProviderListener;
import com.evriria.sdk.model.ad.ThirdPartyProviderAd;

import java.util.Properties;

import org.json.JSONException;

/**
 * Base of the third-party providers. The SDK's caller hands a provider each request's Properties
 * through {@link #initInstance(Properties)}, then calls {@link #requestAd()}.
 */
public abstract class AbstractCustomProvider
{
    protected final String adapterName;
    protected String controllerId = null;
    protected ProviderListener providerListener = null;
    protected long timeoutMillis;
    protected long programmaticTimeoutMillis;
    private Properties properties = null;
    private boolean isInitialized = false;


    protected AbstractCustomProvider(String adapterName)
    {
        this.adapterName = adapterName;
    }


    /**
     * Hands the provider one request's Properties. The first call on an instance initializes it;
     * every later call updates the existing instance.
     * @param properties the request's Properties
     * @throws JSONException if the partner data cannot be parsed
     */
    public void initInstance(Properties properties) throws JSONException
    {
        if (isInitialized)
        {
            initExistingInstance(properties);
        }
        else
        {
            initNewInstance(properties);
            isInitialized = true;
        }
    }


    protected abstract void initNewInstance(Properties properties) throws JSONException;


    protected abstract void initExistingInstance(Properties properties);


    /**
     * Takes the controller ID and the provider listener from the request, and keeps the request
     * for {@link #getProviderAd()}.
     */
    protected void configureRequest(Properties properties)
    {
        this.properties = properties;
        controllerId = (String)properties.get("controllerId");
        providerListener = (ProviderListener)properties.get("providerListener");
    }


    public abstract void requestAd();


    /**
     * @return the server's settings for this provider's ad, as given in the request
     * @throws IllegalArgumentException if the request holds none
     */
    protected ThirdPartyProviderAd getProviderAd()
    {
        Object providerAd = (properties == null) ? null : properties.get("providerAd");

        if (providerAd instanceof ThirdPartyProviderAd)
        {
            return (ThirdPartyProviderAd)providerAd;
        }

        throw new IllegalArgumentException("properties does not contain providerAd");
    }
}
