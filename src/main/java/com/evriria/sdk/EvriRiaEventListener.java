package com.evriria.sdk;

import java.util.List;

/**
 * Receives EvriRia ad events, with the arguments each event carries.
 */
public interface EvriRiaEventListener
{
    void onEvriRiaEvent(EvriRiaEvent event, List<Object> eventArguments);
}
