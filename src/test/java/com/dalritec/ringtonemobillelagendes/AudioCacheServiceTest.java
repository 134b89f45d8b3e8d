/*
 * Checks AudioCacheService's item calls and broadcasts on a running service, and checks
 * AudioCacheMap's merge, path and JSON rules directly on maps, using real files in the cache
 * folder. The registry test touches static state, so it removes what it registers.
 */
package com.dalritec.ringtonemobillelagendes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The service's start, item state and deletion, and the rules of its map and registry.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp()
    {
        host = new ServiceHost();
        service = host.start();
    }

    private File newFile(final String name) throws IOException
    {
        final File file = new File(service.currentMap.getDirectory(), name);
        // mkdirs makes the folder when it is missing; createNewFile returns false for a name
        // already taken, which fails the test.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startAndBindGiveTheStartedService()
    {
        // The started service and the one the host reaches are expected to be the same object.
        assertSame(host.service(AudioCacheService.class), service);
    }

    @Test
    public void itemStatusIsBroadcastAndAnswered()
    {
        service.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        // STATUS_CHANGE carries the status by enum name in STATUS and the key in FILE.
        assertTrue(host.runUntil(() -> host.received("STATUS_CHANGE").size() == 1, 2000));
        final Intent change = host.received("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADED", change.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.STATUS"));
        assertEquals("http://h/a.mp3", change.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILE"));

        assertTrue(service.containsItem("http://h/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://h/a.mp3").getStatus());
        // Setting a status does not cache the item; the flag stays off until setItemFlag.
        assertFalse(service.isCachedFile("http://h/a.mp3"));
        service.setItemFlag("http://h/a.mp3", true);
        assertTrue(service.isCachedFile("http://h/a.mp3"));
        // A new item's path is the empty string, not null.
        assertEquals("", service.getFilePath("http://h/a.mp3"));
        assertFalse(service.containsItem("http://h/other.mp3"));
        // getItem on an unknown key answers READY without adding the key.
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/other.mp3").getStatus());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException
    {
        final File file = newFile("d.mp3");
        service.currentMap.setFilePath("http://h/d.mp3", file.getAbsolutePath());
        service.setItemFlag("http://h/d.mp3", true);
        service.setItemStatus("http://h/d.mp3", CacheItem.Status.DOWNLOADED);

        // DELETE is expected to remove the file, clear the flag, reset the status to READY and
        // broadcast DELETED with the URI and the path.
        host.send(new Intent("com.dalritec.ringtonemobillelagendes.AudioCache.action.DELETE")
                .putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", "http://h/d.mp3"), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("DELETED").size() == 1, 5000));
        final Intent deleted = host.received("DELETED").get(0);
        assertEquals("http://h/d.mp3", deleted.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCachedFile("http://h/d.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/d.mp3").getStatus());

        // A second delete finds nothing cached and returns false.
        assertFalse(service.deleteItem("http://h/d.mp3"));
    }

    @Test
    public void mergeKeepsOneFilePerItem() throws IOException
    {
        // ours is the service's live map, so the deletion inside mergeFrom is expected to come out
        // as a DELETED broadcast.
        final AudioCacheMap ours = service.currentMap;
        final AudioCacheMap theirs = new AudioCacheMap(null);
        final File ourFile = newFile("ours.mp3");
        final File theirFile = newFile("theirs.mp3");
        // only theirs holds the key
        theirs.setStatus("only", CacheItem.Status.QUEUED);
        // only theirs is cached
        ours.setStatus("cached", CacheItem.Status.ERROR);
        theirs.setFlag("cached", true);
        theirs.setFilePath("cached", "/c.mp3");
        // both cached under different paths
        ours.setFlag("both", true);
        ours.setFilePath("both", ourFile.getAbsolutePath());
        theirs.setFlag("both", true);
        theirs.setFilePath("both", theirFile.getAbsolutePath());

        ours.mergeFrom(theirs);

        assertEquals(CacheItem.Status.QUEUED, ours.getStatus("only"));
        // Our ERROR item is replaced whole by theirs, path and flag included.
        assertTrue(ours.isCached("cached"));
        assertEquals("/c.mp3", ours.getFilePath("cached"));
        // both keeps our path, while their file is deleted from disk.
        assertEquals(ourFile.getAbsolutePath(), ours.getFilePath("both"));
        assertTrue(ourFile.exists());
        assertFalse(theirFile.exists());
        assertTrue(host.runUntil(() -> host.received("DELETED").size() == 1, 2000));
        assertEquals(theirFile.getAbsolutePath(), host.received("DELETED").get(0)
                .getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH"));
    }

    @Test
    public void createdPathsNameNoExistingOrHeldFile() throws IOException
    {
        // The query is dropped, so the name is song.mp3.
        final String path = service.currentMap.createFilePath("http://h/dir/song.mp3?x=1");
        assertEquals("song.mp3", new File(path).getName());
        // Once song.mp3 exists, the next path has to differ and name no existing file.
        newFile("song.mp3");
        final String next = service.currentMap.createFilePath("http://h/other/song.mp3");
        assertNotEquals(path, next);
        assertFalse(new File(next).exists());
        // Holding next in an item makes that path taken too, so the third path differs from both.
        service.currentMap.setFilePath("http://h/other/song.mp3", next);
        final String third = service.currentMap.createFilePath("file:///song.mp3");
        assertNotEquals(next, third);
        assertNotEquals(path, third);
    }

    @Test
    public void writtenMapReadsBackTheSame() throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setFlag("http://h/a.mp3", true);
        map.setFilePath("http://h/a.mp3", "/x/a.mp3");
        map.setStatus("http://h/b.mp3", CacheItem.Status.ERROR);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(bytes);

        final AudioCacheMap read = new AudioCacheMap(null);
        // progress is not stored, so only status, flag and path are compared.
        read.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus("http://h/a.mp3"));
        assertTrue(read.isCached("http://h/a.mp3"));
        assertEquals("/x/a.mp3", read.getFilePath("http://h/a.mp3"));
        assertEquals(CacheItem.Status.ERROR, read.getStatus("http://h/b.mp3"));
        // b was never flagged, so it reads back as not cached.
        assertFalse(read.isCached("http://h/b.mp3"));
    }

    @Test
    public void registryIgnoresEmptyNamesAndDropsNullMaps()
    {
        final AudioCacheMap map = new AudioCacheMap(null);
        // An empty name registers nothing.
        AudioCacheService.registerMap("", map);
        assertNull(AudioCacheService.findMap(""));
        AudioCacheService.registerMap("registry", map);
        assertSame(map, AudioCacheService.findMap("registry"));
        // Registering null removes the entry, which also keeps this static state out of later
        // tests.
        AudioCacheService.registerMap("registry", null);
        assertNull(AudioCacheService.findMap("registry"));
    }
}
