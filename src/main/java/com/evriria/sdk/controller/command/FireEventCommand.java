package com.evriria.sdk.controller.command;

import com.evriria.sdk.utils.EvriRiaLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests an event URL with an HTTP GET on a thread of its own.
 */
public class FireEventCommand
{
    private static final String LOG_TAG = FireEventCommand.class.getName();
    private final String url;


    public FireEventCommand(String url)
    {
        this.url = url;
    }


    public void execute()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                    EvriRiaLog.d(LOG_TAG, "Fired " + url + ": HTTP " + connection.getResponseCode());
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    EvriRiaLog.e(LOG_TAG, "Failed to fire " + url, e);
                }
            }
        }).start();
    }
}
