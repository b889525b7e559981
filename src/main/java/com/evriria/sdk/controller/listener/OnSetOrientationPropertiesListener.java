package com.evriria.sdk.controller.listener;

/**
 * Told the orientation properties that an MRAID creative asks for.
 */
public interface OnSetOrientationPropertiesListener {
   void onSetOrientationProperties(boolean allowOrientationChange, String forceOrientation);
}
