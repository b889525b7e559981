package com.evriria.sdk.controller.listener;

/**
 * Told by a provider how its request went. Handed in by the SDK's caller.
 */
public interface ProviderListener
{
    void onProviderAttempt();

    void onProviderFailure();

    void onProviderFinished();

    void onPlayPauseListenerCreated(PlayPauseListener playPauseListener);
}
