package com.evriria.sdk.model.ad;

import com.evriria.sdk.EvriRiaVirtualCurrency;

/**
 * The server's settings for one third-party provider's ad.
 */
public class ThirdPartyProviderAd
{
    private final EvriRiaVirtualCurrency virtualCurrency;


    public ThirdPartyProviderAd(EvriRiaVirtualCurrency virtualCurrency)
    {
        this.virtualCurrency = virtualCurrency;
    }


    public EvriRiaVirtualCurrency getVirtualCurrency()
    {
        return virtualCurrency;
    }
}
