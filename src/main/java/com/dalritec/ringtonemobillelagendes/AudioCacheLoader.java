/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the private
 * file named by the FILENAME extra into a fresh AudioCacheMap, registers that map with
 * AudioCacheService under the same name, and reports the outcome as a local broadcast. The reply
 * echoes FILENAME and passes MERGE_AND_DELETE through unchanged, defaulting to false, so a
 * receiver can match the reply to its request and choose what to do with the map.
 */
package com.dalritec.ringtonemobillelagendes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");
        String action = "com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

        // A missing file leaves the action at FILE_NOT_FOUND without opening anything, so only a
        // read that throws gives ERROR.
        if (getFileStreamPath(filename).exists())
        {
            try (InputStream stream = openFileInput(filename))
            {
                // Built with no map listener, so nothing reports deletions for this map.
                final AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(stream);
                // Reached only after readFrom returns, so a map that failed part way is never
                // registered.
                AudioCacheService.registerMap(filename, map);
                action = "com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException e)
            {
                action = "com.dalritec.ringtonemobillelagendes.AudioCacheLoader.broadcast.ERROR";
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", filename);
        result.putExtra("com.dalritec.ringtonemobillelagendes.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
