package com.evriria.sdk;

import static org.junit.Assert.assertEquals;

import com.evriria.sdk.controller.listener.EvriRiaEventListenerLocator;
import com.evriria.sdk.controller.listener.PlayPauseListener;
import com.evriria.sdk.controller.listener.ProviderListener;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the SDK's caller in tests: registered as a controller's listener and handed in as the
 * ProviderListener, it records what reaches it, one line each, in order.
 */
public class Recorder implements EvriRiaEventListener, ProviderListener
{
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    public PlayPauseListener playPauseListener;


    public Recorder(String controllerId)
    {
        EvriRiaEventListenerLocator.registerListener(controllerId, this);
    }


    /** A request for the controller, with this recorder as its ProviderListener, and the given keys and values. */
    public Properties request(String controllerId, Object... keysAndValues)
    {
        Properties properties = new Properties();
        properties.put("controllerId", controllerId);
        properties.put("providerListener", this);

        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }

        return properties;
    }


    /** Waits for each of the lines, in order. */
    public void expect(String... expected) throws InterruptedException
    {
        for (String line : expected)
        {
            assertEquals(line, lines.poll(5, TimeUnit.SECONDS));
        }
    }


    /** Asserts that nothing more arrives for a while. */
    public void expectNothing() throws InterruptedException
    {
        assertEquals(null, lines.poll(700, TimeUnit.MILLISECONDS));
    }


    @Override
    public void onEvriRiaEvent(EvriRiaEvent event, List<Object> eventArguments)
    {
        String line = event.name();

        for (Object argument : eventArguments)
        {
            line += " " + ((argument instanceof EvriRiaVirtualCurrency) ? "virtual currency" : argument);
        }

        lines.add(line);
    }


    @Override
    public void onProviderAttempt()
    {
        lines.add("onProviderAttempt");
    }


    @Override
    public void onProviderFailure()
    {
        lines.add("onProviderFailure");
    }


    @Override
    public void onProviderFinished()
    {
        lines.add("onProviderFinished");
    }


    @Override
    public void onPlayPauseListenerCreated(PlayPauseListener playPauseListener)
    {
        this.playPauseListener = playPauseListener;
    }
}
