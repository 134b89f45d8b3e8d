/*
 * Reports whether external storage is mounted, which is the state AudioCacheMap needs for its
 * cache folder under the public Ringtones directory.
 */
package com.dalritec.ringtonemobillelagendes;

import android.os.Environment;

/**
 * Helpers of the audio cache.
 */
public final class CacheUtils
{
    private CacheUtils()
    {
    }

    /**
     * @return true when external storage is mounted, so that cache files can be created
     */
    public static boolean isReady()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
