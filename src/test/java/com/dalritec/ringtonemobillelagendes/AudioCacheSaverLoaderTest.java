/*
 * Exercises the round trip between AudioCacheService and its worker services. Items set on the
 * service are saved to private files and brought back by loading; they stay apart when the
 * selected file switches, and are merged in from another file. Checks count broadcasts and worker
 * starts through ServiceHost, and read the files themselves back through saved.
 */
package com.dalritec.ringtonemobillelagendes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saving, loading, switching and merging cache files through AudioCacheService, AudioCacheSaver
 * and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverLoaderTest
{
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp()
    {
        host = new ServiceHost();
        service = host.start();
    }

    /* The map saved in the private file, empty when there is none. */
    private AudioCacheMap saved(final String filename)
    {
        // A missing or unreadable file gives an empty map, so callers poll until the item they
        // expect shows up.
        final AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream stream = host.application.openFileInput(filename))
        {
            map.readFrom(stream);
        }
        catch (IOException e)
        {
            // no file, or not yet written
        }
        return map;
    }

    private Intent action(final String name, final String filename)
    {
        // A null filename still puts the extra, with a null value.
        return new Intent("com.dalritec.ringtonemobillelagendes.AudioCache.action." + name)
                .putExtra("com.dalritec.ringtonemobillelagendes.extra.FILENAME", filename);
    }

    /* Selects the file and waits for its loader to end. */
    private void select(final String filename)
    {
        // Counted before selecting, so the wait needs a new LOADED or ERROR broadcast, not an
        // earlier one.
        final int ended = host.received("LOADED").size() + host.received("ERROR").size();
        service.selectFile(filename);
        assertTrue(host.runUntil(() -> host.received("LOADED").size() + host.received("ERROR").size() > ended, 5000));
    }

    @Test
    public void saveWritesOnlyChangedMaps()
    {
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        host.send(action("SAVE_CACHE", "saved"), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("SAVED").size() == 1, 5000));
        assertEquals(CacheItem.Status.DOWNLOADED, saved("saved").getStatus("k"));

        // Nothing changed since the last save, so with ONLY_IF_CHANGED the saver is expected not
        // to start a second time.
        host.send(action("SAVE_CACHE", "saved").putExtra("com.dalritec.ringtonemobillelagendes.extra.ONLY_IF_CHANGED", true),
                AudioCacheService.class);
        assertEquals(1, host.startCount(AudioCacheSaver.class));
    }

    @Test
    public void loadBringsSavedItemsBack()
    {
        select("loaded");
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        // With no filename the test expects the selected file, loaded, to be written.
        host.send(action("SAVE_CACHE", null), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("SAVED").size() == 1, 5000));

        host.destroy(AudioCacheService.class);
        // Dropped from the registry so the next select has to read the file instead of reusing the
        // registered map.
        AudioCacheService.registerMap("loaded", null);
        service = host.start();
        // A fresh service starts without the item, so finding it after select shows that it came
        // from the file.
        assertFalse(service.containsItem("k"));
        select("loaded");
        assertEquals(1, host.received("LOADED").size());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").getStatus());

        // LOAD_CACHE with no filename is expected to load again, and an unknown file to end in a
        // broadcast counted as ERROR.
        host.send(action("LOAD_CACHE", null), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("LOADED").size() == 2, 5000));
        final int errors = host.received("ERROR").size();
        host.send(action("LOAD_CACHE", "no-such-file"), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("ERROR").size() == errors + 1, 5000));
    }

    @Test
    public void switchKeepsEachFilesItems()
    {
        // items gathered before the first selection go into the chosen file's map
        service.setItemStatus("early", CacheItem.Status.DOWNLOADED);
        select("a");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("early").getStatus());
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        select("b");
        // Switching away is expected to save a's map, which is polled from the file, while b's map
        // lacks k.
        assertTrue(host.runUntil(() -> saved("a").containsItem("k"), 5000));
        assertFalse(service.containsItem("k"));
        // Checked without waiting for a loader, so a's map has to be in place as soon as
        // selectFile returns.
        service.selectFile("a");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").getStatus());
    }

    @Test
    public void requestLoadMergesAndDeletesTheOtherFile() throws IOException
    {
        select("current");
        service.setItemStatus("mine", CacheItem.Status.ERROR);
        // Written straight to a private file so that requestLoad has something to merge.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("theirs", CacheItem.Status.DOWNLOADED);
        try (OutputStream stream = host.application.openFileOutput("other", Context.MODE_PRIVATE))
        {
            other.writeTo(stream);
        }

        service.requestLoad("other");
        // Removal of the other file is the sign that the merge has finished.
        assertTrue(host.runUntil(() -> !host.application.getFileStreamPath("other").exists(), 5000));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("theirs").getStatus());
        // An item only in the current map is untouched by the merge, so mine keeps ERROR.
        assertEquals(CacheItem.Status.ERROR, service.getItem("mine").getStatus());

        final int loads = host.startCount(AudioCacheLoader.class);
        // The file no longer exists, so a second request is expected to start no loader.
        service.requestLoad("other");
        host.runUntil(() -> true, 0);
        assertEquals(loads, host.startCount(AudioCacheLoader.class));
    }

    @Test
    public void destroySavesAChangedMap()
    {
        select("destroyed");
        service.setItemStatus("k", CacheItem.Status.CANCELLED);
        // Destroying the service with a changed map is expected to save it to the selected file.
        host.destroy(AudioCacheService.class);
        assertTrue(host.runUntil(() -> saved("destroyed").containsItem("k"), 5000));
    }
}
