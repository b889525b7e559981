package com.evriria.sdk.controller.listener;

import com.evriria.sdk.EvriRiaEvent;
import com.evriria.sdk.EvriRiaEventListener;
import com.evriria.sdk.utils.EvriRiaLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands each event to the listener registered under the controller ID it is fired for.
 */
public class EvriRiaEventListenerLocator
{
    private static final String LOG_TAG = EvriRiaEventListenerLocator.class.getName();
    private static final Map<String, EvriRiaEventListener> listeners = Collections.synchronizedMap(new HashMap<String, EvriRiaEventListener>());


    public static void registerListener(String controllerId, EvriRiaEventListener listener)
    {
        listeners.put(controllerId, listener);
    }


    public static void fireEvent(String controllerId, EvriRiaEvent event, Object... args)
    {
        EvriRiaEventListener listener = listeners.get(controllerId);

        if (listener == null)
        {
            EvriRiaLog.w(LOG_TAG, "No listener for controller " + controllerId + ", event " + event.name() + " dropped");
        }
        else
        {
            listener.onEvriRiaEvent(event, Arrays.asList(args));
        }
    }
}
