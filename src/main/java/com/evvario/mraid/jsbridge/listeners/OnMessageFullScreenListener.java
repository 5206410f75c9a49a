package com.evvario.mraid.jsbridge.listeners;

/**
 * Listener type an ad view hands to its bridge for full-screen messages; declares no members.
 */
public interface OnMessageFullScreenListener {
}
