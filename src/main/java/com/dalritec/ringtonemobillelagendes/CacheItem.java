/*
 * Holds the mutable state of one audio key. AudioCacheMap owns the instances, sets their fields
 * directly within the package, and gives other maps copies during a merge.
 */
package com.dalritec.ringtonemobillelagendes;

/**
 * One cached audio item: its status, its flag (its file is in the cache), its file path and its
 * download progress.
 */
public class CacheItem
{
    /**
     * readFrom parses these by name, so the constant names are part of the saved format.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /* Items are read by the workers on their own threads. */
    volatile Status status = Status.READY;
    /**
     * volatile makes each field's write visible across threads, but an item is not updated as a
     * whole, so a reader may see a new status next to an old path.
     */
    volatile boolean flag;
    volatile String filePath = "";
    volatile int progress;

    /**
     * @return an item with status READY, flag off and path ""
     */
    public static CacheItem empty()
    {
        // A new object on each call, so no caller can change a shared default.
        return new CacheItem();
    }

    /**
     * @return a copy of this item
     */
    final CacheItem copy()
    {
        final CacheItem item = new CacheItem();
        item.status = status;
        item.flag = flag;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }

    public final Status getStatus()
    {
        return status;
    }

    public final boolean getFlag()
    {
        return flag;
    }

    public final String getFilePath()
    {
        return filePath;
    }

    public final int getProgress()
    {
        return progress;
    }
}
