package com.evriria.sdk.controller.listener;

/**
 * Pauses and resumes a showing ad.
 */
public interface PlayPauseListener
{
    void onPause();

    void onPlay();
}
