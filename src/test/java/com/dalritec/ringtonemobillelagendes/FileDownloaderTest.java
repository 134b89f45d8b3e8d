/*
 * Exercises downloads end to end against a real HTTP server on a loopback port chosen by the OS;
 * the server is started before each test and stopped after it, while ServiceHost plays the
 * service's host. Tests send DOWNLOAD intents or call the service directly, then pump the host
 * until the expected broadcast or status appears. They then check the written bytes, the
 * STATUS_CHANGE sequence, autoplay broadcasts, the foreground state and a saved cache file. Served
 * bodies are derived from the request path, so body() rebuilds each file's expected content for
 * byte comparison.
 */
package com.dalritec.ringtonemobillelagendes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Downloads through AudioCacheService and FileDownloader, against a server on 127.0.0.1, and a
 * download that AudioCacheUpdater records after a switch of cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the OS pick a free port, which url() reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests concurrently, so a slow response does not block the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        host = new ServiceHost();
        service = host.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static byte[] body(final String path)
    {
        // The path repeated 3000 times. For example, /audio/a.mp3 has 12 characters and gives
        // 36000 bytes, and /slow/c.mp3 has 11 and gives 33000 bytes, which makes 33 chunks of 1024
        // bytes at 60 ms each, about two seconds.
        return path.repeat(3000).getBytes(StandardCharsets.UTF_8);
    }

    /* /audio/* is served at once, /slow/* over about two seconds, /page.mp3 as HTML, others as 404. */
    private void serve(final HttpExchange exchange) throws IOException
    {
        final String path = exchange.getRequestURI().getPath();
        final boolean slow = path.startsWith("/slow/");
        // /page.mp3 still gets a 200 with a body, so only its text/html type differs from a good
        // file, yet the tests expect it to end in ERROR.
        final byte[] body = (path.startsWith("/audio/") || slow || path.equals("/page.mp3")) ? body(path) : null;
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length of -1 tells HttpServer there is no body, as the 404 sends none; otherwise the
        // exact length is sent.
        exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
        try (OutputStream output = exchange.getResponseBody())
        {
            for (int offset = 0; (body != null) && (offset < body.length); offset += 1024)
            {
                output.write(body, offset, Math.min(1024, body.length - offset));
                // Flushing each chunk sends it before the sleep, so a slow download visibly
                // progresses and can be seen in DOWNLOADING well before it ends.
                output.flush();
                if (slow)
                    Thread.sleep(60);
            }
        }
        catch (InterruptedException e)
        {
            // By the time this runs, try-with-resources has already closed the stream, so the
            // response ends early; only the interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    private String url(final String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns one URI's status history: the STATUS extra of every STATUS_CHANGE whose FILE extra
     * equals the key, in broadcast order.
     */
    private List<String> statuses(final String key)
    {
        final List<String> found = new ArrayList<>();
        for (final Intent intent : host.received("STATUS_CHANGE"))
            if (key.equals(intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FILE")))
                found.add(intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.STATUS"));
        return found;
    }

    private Intent download(final String uri)
    {
        return new Intent("com.dalritec.ringtonemobillelagendes.AudioCache.action.DOWNLOAD")
                .putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", uri);
    }

    @Test
    public void downloadsWriteTheServedFilesAndAutoplay() throws IOException
    {
        // The test later counts test.PLAY broadcasts on the application shadow to check that each
        // autoplaying download fired this intent.
        final PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        for (final String name : new String[] { "/audio/a.mp3", "/audio/b.mp3" })
            host.send(download(url(name)).putExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY", true)
                    .putExtra("com.dalritec.ringtonemobillelagendes.extra.AUTOPLAY_INTENT", play), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("DOWNLOADED").size() == 2, 10000));

        for (final String name : new String[] { "/audio/a.mp3", "/audio/b.mp3" })
        {
            final String path = service.getFilePath(url(name));
            assertArrayEquals(body(name), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCachedFile(url(name)));
            // Each URI must pass through exactly these three statuses, in this order, with none
            // repeated.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url(name)));
        }
        // The second DOWNLOADED broadcast must carry b's path, so the downloads are expected to
        // complete in the order they were queued.
        assertEquals(service.getFilePath(url("/audio/b.mp3")), host.received("DOWNLOADED").get(1)
                .getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH"));
        assertEquals(2, shadowOf(host.application).getBroadcastIntents().stream()
                .filter((Intent intent) -> "test.PLAY".equals(intent.getAction())).count());

        // send pumps only once with no wait, yet the ALREADY_IN_CACHE broadcast is already there,
        // so a cached URI is answered without any background download.
        host.send(download(url("/audio/a.mp3")), AudioCacheService.class);
        assertEquals(1, host.received("ALREADY_IN_CACHE").size());
        // a cache hit starts no download, so it keeps no foreground notification
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAndMissingFilesEndInError()
    {
        host.send(download(url("/page.mp3")), AudioCacheService.class);
        host.send(download(url("/missing.mp3")), AudioCacheService.class);
        assertTrue(host.runUntil(() -> host.received("ERROR").size() == 2, 10000));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page.mp3")).getStatus());
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).getStatus());
        // The HTML body was fully received, so this shows that no file is kept at the item's path
        // after the type is rejected.
        assertFalse(new File(service.getFilePath(url("/page.mp3"))).exists());
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        final String uri = url("/slow/c.mp3");
        // Calls download directly instead of going through an intent; it returns true here, and
        // false when storage is missing, as the test below shows.
        assertTrue(service.download(uri));
        // The slow route takes about two seconds, which leaves time to see DOWNLOADING and cancel
        // mid-transfer.
        assertTrue(host.runUntil(() -> service.getItem(uri).getStatus() == CacheItem.Status.DOWNLOADING, 5000));
        service.cancelDownload(uri);
        assertTrue(host.runUntil(() -> service.getItem(uri).getStatus() == CacheItem.Status.CANCELLED, 5000));
        // No partly written file may remain at the item's path after the cancel.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void nothingDownloadsWithoutStorage()
    {
        // Overrides the mounted state that ServiceHost set, so download refuses and the service
        // holds no foreground notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(url("/audio/a.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterSwitchIsSavedToItsOwnFile() throws IOException
    {
        final String uri = url("/slow/u.mp3");
        service.selectFile("updater-a");
        assertTrue(service.download(uri));
        assertTrue(host.runUntil(() -> service.getItem(uri).getStatus() == CacheItem.Status.DOWNLOADING, 5000));
        // The cache file is switched while the download is still running; the item that finishes
        // must still be recorded in updater-a, not in updater-b.
        service.selectFile("updater-b");
        assertTrue(host.runUntil(() -> host.received("DOWNLOADED").size() == 1, 10000));

        final String path = host.received("DOWNLOADED").get(0).getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH");
        assertArrayEquals(body("/slow/u.mp3"), Files.readAllBytes(new File(path).toPath()));
        // Reads the saved updater-a file back into a fresh map to check what was recorded for the
        // URI.
        final AudioCacheMap saved = new AudioCacheMap(null);
        try (InputStream stream = new FileInputStream(host.application.getFileStreamPath("updater-a")))
        {
            saved.readFrom(stream);
        }
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The service, now on updater-b, no longer holds the item that belongs to the earlier
        // file.
        assertFalse(service.containsItem(uri));
    }
}
