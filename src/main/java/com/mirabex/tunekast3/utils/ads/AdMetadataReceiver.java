/*
 * Declares one notification with no arguments, so listeners learn only that something arrived.
 */
package com.mirabex.tunekast3.utils.ads;

/**
 * Told by AdSyncController when a new ad-sync id arrives, from the stream metadata or the ad-sync
 * poll.
 */
public interface AdMetadataReceiver {
    void onAdMetadata();
}
