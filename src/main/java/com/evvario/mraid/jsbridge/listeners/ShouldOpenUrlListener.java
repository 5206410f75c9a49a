package com.evvario.mraid.jsbridge.listeners;

/**
 * Listener type an ad view hands to its bridge for URLs the ad opens; declares no members.
 */
public interface ShouldOpenUrlListener {
}
