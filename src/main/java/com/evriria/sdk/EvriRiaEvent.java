package com.evriria.sdk;

/**
 * The ad events that the SDK reports to a controller's listener.
 */
public enum EvriRiaEvent
{
    PRELOAD_READY,
    INTERNAL_SHOW_ATTEMPTED,
    AD_LOADED,
    AD_IMPRESSION,
    AD_CLICKED,
    AD_DISMISSED,
    AD_COMPLETED,
    AD_FAILED,
    VC_READY,
    VC_REWARDED,
    VIDEO_START,
    VIDEO_COMPLETED
}
