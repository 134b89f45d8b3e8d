/*
 * Declares the callback AudioCacheMap.setStatus calls with an item's key and its new status.
 */
package com.dalritec.ringtonemobillelagendes;

/**
 * Listeners of the audio cache.
 */
public interface AudioCacheListener
{
    /**
     * Told of each status change of a cache item.
     */
    interface ItemListener
    {
        void onStatusChanged(final String key, final CacheItem.Status status);
    }
}
