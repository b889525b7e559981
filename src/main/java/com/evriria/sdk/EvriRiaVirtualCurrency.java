package com.evriria.sdk;

/**
 * The reward settings of an ad: whether it rewards, and the URL fired when it does.
 */
public class EvriRiaVirtualCurrency
{
    private final boolean enabled;
    private final String eventUrl;


    public EvriRiaVirtualCurrency(boolean enabled, String eventUrl)
    {
        this.enabled = enabled;
        this.eventUrl = eventUrl;
    }


    public boolean isEnabled()
    {
        return enabled;
    }


    public String getEventUrl()
    {
        return eventUrl;
    }
}
