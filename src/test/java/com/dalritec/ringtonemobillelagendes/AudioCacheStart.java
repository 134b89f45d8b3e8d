/*
 * Runs one end-to-end cache session from system properties. It starts the service through
 * ServiceHost, selects the cache file, sends one DOWNLOAD intent per URI, and polls until none of
 * those items is queued or downloading. It then sends SAVE_CACHE, waits for a new SAVED broadcast,
 * and prints each item's status, path and size along with the cache file's size. The shared
 * printed cursor makes each broadcast print once, in arrival order, across both waits.
 */
package com.dalritec.ringtonemobillelagendes;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.TreeSet;

/**
 * The start: runs AudioCacheService in its host, Robolectric, as a client app would use it. It
 * selects the cache file -Dcache, downloads each of the space-separated URIs of -Duris, saves the
 * cache and prints every AudioCache broadcast and the items. Run by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart
{
    private ServiceHost host;
    /**
     * Index into host.broadcasts of the next broadcast to print; printBroadcasts advances it, so
     * no broadcast is printed twice.
     */
    private int printed;

    /* Prints the broadcasts received since the last call. */
    private boolean printBroadcasts()
    {
        for (; printed < host.broadcasts.size(); printed++)
        {
            final Intent intent = host.broadcasts.get(printed);
            final StringBuilder line = new StringBuilder(intent.getAction());
            final Bundle extras = intent.getExtras();
            // Keys are sorted so the output order is stable, and only the part after the last dot
            // is printed; a key with no dot prints whole, because lastIndexOf gives -1 and
            // substring then starts at 0.
            for (final String key : new TreeSet<>(extras.keySet()))
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            System.out.println(line);
        }
        // Always true, so the save wait can chain it with && and still print before it tests the
        // SAVED count.
        return true;
    }

    @Test
    public void start()
    {
        final String cache = System.getProperty("cache", "");
        // Trimming first stops a leading space from producing an empty first element; an unset or
        // blank property still gives one empty element, which the check below rejects.
        final String[] uris = System.getProperty("uris", "").trim().split("\\s+");
        if (cache.isEmpty() || uris[0].isEmpty())
            throw new IllegalArgumentException("usage: -Dcache=NAME -Duris=\"URI [URI ...]\"");

        host = new ServiceHost();
        final AudioCacheService service = host.start();
        service.selectFile(cache);
        for (final String uri : uris)
            host.send(new Intent("com.dalritec.ringtonemobillelagendes.AudioCache.action.DOWNLOAD")
                    .putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", uri), AudioCacheService.class);

        // a bounded wait until no download is queued or running
        host.runUntil(() -> {
            printBroadcasts();
            for (final String uri : uris)
            {
                // Any status other than QUEUED or DOWNLOADING counts as finished. The result of
                // this wait is not checked, so after 120000 ms the run saves and prints whatever
                // state the items are in.
                final CacheItem.Status status = service.getItem(uri).getStatus();
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                    return false;
            }
            return true;
        }, 120000);

        // Counting the SAVED broadcasts before sending the save makes the wait below look only for
        // a new one.
        final int saves = host.received("SAVED").size();
        host.send(new Intent("com.dalritec.ringtonemobillelagendes.AudioCache.action.SAVE_CACHE")
                .putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", cache), AudioCacheService.class);
        host.runUntil(() -> printBroadcasts() && (host.received("SAVED").size() > saves), 10000);
        printBroadcasts();

        for (final String uri : uris)
        {
            final CacheItem item = service.getItem(uri);
            System.out.println("item " + uri + " status=" + item.getStatus() + " path=" + item.getFilePath()
                    + " bytes=" + new File(item.getFilePath()).length());
        }
        // getFileStreamPath resolves the name in the application's files directory, the same place
        // the tests read saved cache files from.
        System.out.println("cache file " + cache + " bytes=" + host.application.getFileStreamPath(cache).length());
    }
}
