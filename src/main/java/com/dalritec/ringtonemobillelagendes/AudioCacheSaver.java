/*
 * Runs on the IntentService worker thread and writes one registered map per intent to private
 * storage while a foreground notification shows. It looks the map up by FILENAME in
 * AudioCacheService's registry; when no map is found nothing is written and CANCELLED is sent. The
 * reply echoes FILENAME. AudioCacheUpdater shows the same notification through the static helper.
 */
package com.dalritec.ringtonemobillelagendes;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, in the
 * foreground, and broadcasts SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * @return the notification shown while a map is written, on the service's channel
     */
    static Notification notification(final Context context)
    {
        // On Android 8 and later a notification shows only on a channel that has been created
        // under this id, here audio_cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Foreground is entered before any file work, and stopForeground(true) at the end removes
        // the notification on every path, since no branch returns early.
        startForeground(R.id.audio_cache_saver_notification, notification(this));

        final String filename = intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        String action = "com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.CANCELLED";

        if (map != null)
        {
            // MODE_PRIVATE truncates the file, so each save replaces the whole earlier content.
            try (OutputStream stream = openFileOutput(filename, MODE_PRIVATE))
            {
                map.writeTo(stream);
                action = "com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                action = "com.dalritec.ringtonemobillelagendes.AudioCacheSaver.broadcast.ERROR";
            }
        }

        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }
}
