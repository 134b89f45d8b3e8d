/*
 * A started service that queues every non-cancel intent on a single-thread executor, so downloads
 * run one at a time in arrival order. CANCEL intents are handled at once on the main thread by
 * recording a time per URI, which download compares with each request's TIMESTAMP before starting
 * and before every chunk is written. Every stage goes out as a local broadcast built by
 * newBroadcast. The queued counter is changed only on the main thread: it is raised in
 * onStartCommand and lowered by a callback posted after each download, and the service stops
 * itself at zero.
 */
package com.dalritec.ringtonemobillelagendes;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads audio files one at a time, in order, on a background thread, and reports each through
 * local broadcasts. A CANCEL intent is heard while a download runs. The service stops itself when
 * no download is left.
 */
public class FileDownloader extends Service
{
    /* Runs the downloads one at a time, in order. */
    private ExecutorService executor;
    /* Time of the latest cancel of each URI: requests made up to then are cancelled. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    /* Number of downloads queued or running, counted on the main thread. */
    private int queued;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // One thread means a later request never starts before an earlier one ends.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // shutdownNow drops the requests not yet started, and those get no broadcast at all.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ("com.dalritec.ringtonemobillelagendes.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // A missing TIMESTAMP uses now, so every request already made for that URI counts as
            // cancelled. Example: a cancel at 1000 covers a request stamped 900 but not one
            // stamped 1100.
            cancelledAt.put(intent.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI"),
                    intent.getLongExtra("com.dalritec.ringtonemobillelagendes.extra.TIMESTAMP", System.currentTimeMillis()));
            // With nothing queued no posted callback will stop the service later, so it stops
            // here.
            if (queued == 0)
                stopSelf();
        }
        else
        {
            // Raised on the main thread before the task is queued, so the count is above zero
            // before any callback can lower it.
            queued++;
            executor.execute(() -> {
                download(intent);
                // Posted back to the main thread so queued is only ever changed there and needs no
                // lock.
                mainHandler.post(() -> {
                    // stop when no download is left
                    if (--queued == 0)
                        stopSelf();
                });
            });
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * @return true when the request was cancelled after it was made
     */
    private boolean isCancelled(final Intent request)
    {
        final Long cancelTime = cancelledAt.get(request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI"));
        // A request without TIMESTAMP reads as 0, so any recorded cancel for its URI covers it.
        // Example: cancel time 5000 cancels requests stamped 5000 or earlier, while one stamped
        // 5001 runs.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra("com.dalritec.ringtonemobillelagendes.extra.TIMESTAMP", 0));
    }

    /**
     * Fetches FROM_URI into TO_PATH, broadcasting DOWNLOADING, PROGRESS and then DOWNLOADED,
     * CANCELLED or ERROR. A partly written file is removed.
     */
    private void download(final Intent request)
    {
        final String fromUri = request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI");
        final File file = new File(request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH"));

        // Checked before any I/O, so a request cancelled while it waited in the queue ends without
        // touching the file.
        if (isCancelled(request))
        {
            broadcast(request, "com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.CANCELLED");
            return;
        }

        // Without OVERWRITE an existing file is an error and is left as it is.
        if (file.exists() && !request.getBooleanExtra("com.dalritec.ringtonemobillelagendes.extra.OVERWRITE", false))
        {
            broadcastError(request, "File exists: " + file.getAbsolutePath());
            return;
        }

        broadcast(request, "com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.DOWNLOADING");

        // written turns true just before the output file is opened, so a failure before that point
        // never deletes a file this request didn't open.
        boolean written = false;
        try
        {
            final URLConnection connection = new URL(fromUri).openConnection();
            final String accept = request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            if (connection instanceof HttpURLConnection)
            {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. Any 4xx or 5xx code ends in ERROR before
                // anything is written.
                if (http.getResponseCode() >= 400)
                {
                    broadcastError(request, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }

            // the MIME type without its parameters
            String type = connection.getContentType();
            // Example: Audio/MPEG; charset=x becomes audio/mpeg, the form matched against
            // UNACCEPTABLE_MIME_TYPES; a missing type becomes the empty string.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dalritec.ringtonemobillelagendes.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type))
            {
                broadcastError(request, "Unacceptable content type: " + type);
                return;
            }

            // getContentLengthLong gives -1 when the length is unknown, which is clamped to 0, so
            // receivers see TOTAL_BYTES 0 for an unknown size.
            final long total = Math.max(0, connection.getContentLengthLong());
            long progress = 0;
            written = true;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                for (int count; (count = input.read(buffer)) != -1; )
                {
                    // Checked before each write, so a cancel takes effect within one chunk of at
                    // most 16384 bytes.
                    if (isCancelled(request))
                    {
                        // Closed before delete so the handle is released first. Try-with-resources
                        // closes it again afterwards, which FileOutputStream allows.
                        output.close();
                        file.delete();
                        broadcast(request, "com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.CANCELLED");
                        return;
                    }
                    output.write(buffer, 0, count);
                    progress += count;

                    // One PROGRESS broadcast per chunk, carrying the running byte count.
                    final Intent intent = newBroadcast(request, "com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.PROGRESS");
                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.PROGRESS_BYTES", progress);
                    intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
        catch (IOException e)
        {
            // The file was opened for writing, so with OVERWRITE the earlier file is gone too and
            // is not restored.
            if (written)
                file.delete();
            // The message is the exception's toString, which gives its class name and message.
            broadcastError(request, e.toString());
            return;
        }

        // DOWNLOADED carries every extra of the request
        final Intent intent = newBroadcast(request, "com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.DOWNLOADED");
        // putExtras overwrites the three extras already set with the same values and adds the
        // rest, such as TIMESTAMP and KEY.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(final Intent request, final String action)
    {
        // Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so a receiver can
        // tell which request and which cache file it belongs to.
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI", request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.FROM_URI"));
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH", request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.TO_PATH"));
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.dalritec.ringtonemobillelagendes.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(final Intent request, final String action)
    {
        broadcastManager.sendBroadcast(newBroadcast(request, action));
    }

    private void broadcastError(final Intent request, final String message)
    {
        final Intent intent = newBroadcast(request, "com.dalritec.ringtonemobillelagendes.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.dalritec.ringtonemobillelagendes.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
