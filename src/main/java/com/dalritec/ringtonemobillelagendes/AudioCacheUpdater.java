/*
 * Applies one finished download to a cache map and writes that map, on the IntentService worker
 * thread under the foreground notification built by AudioCacheSaver. The map is the registered one
 * when AudioCacheService holds it, so the change is also seen in memory. Otherwise the saved file
 * is read, or an empty map is started when there is no file. Every reply carries KEY, and only
 * SAVED also copies every extra of the request.
 */
package com.dalritec.ringtonemobillelagendes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that ended after its cache file stopped being current: KEY becomes cached at
 * PATH, with status DOWNLOADED, in the map of AUDIO_CACHE_FILENAME, which is written to the app's
 * private file of that name. Broadcasts SAVED with every extra given, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));

        final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.KEY");
        final String path = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.PATH");
        // The reply starts as CANCELLED, and that is what a request gets when any of the three
        // extras is null or empty.
        final Intent result = new Intent("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dalritec.ringtonemobillelagendes.extra.KEY", key);

        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0))
        {
            try
            {
                // the registered map, else the saved one, else a new one
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null)
                {
                    map = new AudioCacheMap(null);
                    if (getFileStreamPath(filename).exists())
                    {
                        try (InputStream stream = openFileInput(filename))
                        {
                            map.readFrom(stream);
                        }
                    }
                }

                // Path and flag are set before the status, so an item listener told of DOWNLOADED
                // already sees the item cached at PATH.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                try (OutputStream stream = openFileOutput(filename, MODE_PRIVATE))
                {
                    map.writeTo(stream);
                }
                result.setAction("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.SAVED");
                // putExtras copies all of the request's extras, KEY among them again with the same
                // value.
                result.putExtras(intent);
            }
            catch (IOException e)
            {
                // A failed read means no write is made. A failed write comes after the in-memory
                // changes, so a registered map keeps them.
                result.setAction("com.dalritec.ringtonemobillelagendes.AudioCacheUpdater.broadcast.ERROR");
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
