/*
 * Holds the per-key state of one cache file in a concurrent map, and is what the loader, saver and
 * updater services read, write and merge. Getters never create items: an unknown key reads as a
 * fresh CacheItem, with status READY, flag off and an empty path. Setters create the item on first
 * use through obtainItem, and only setStatus reports to the item listener. writeTo and readFrom
 * round-trip status, flag and path as one JSON object keyed by the audio URI; progress is not
 * stored, so it reads back as 0.
 */
package com.dalritec.ringtonemobillelagendes;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, by key (the audio URI). The workers read maps on their own
 * threads, so the items are held in a ConcurrentHashMap.
 */
public class AudioCacheMap
{
    /**
     * Told of each file deleted while merging.
     */
    public interface MapListener
    {
        void onFileDeleted(final String dataKey, final String filePath, final boolean success);
    }

    /* A shared map that stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /* Told of status changes, when set. */
    AudioCacheListener.ItemListener itemListener;
    /* Told of deletions made by mergeFrom, when set. */
    MapListener mapListener;

    /**
     * Keys are audio URIs as given. ConcurrentHashMap rejects null keys, so a null key makes the
     * lookups and setters below throw NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    public final boolean containsItem(final String key)
    {
        return items.containsKey(key);
    }

    /**
     * @return the item of the key, or an empty item when the key is unknown
     */
    public final CacheItem getItem(final String key)
    {
        final CacheItem item = items.get(key);
        // An unknown key gets a new object on every call, so changes made to it are not kept; only
        // the setters store state.
        return (item != null) ? item : CacheItem.empty();
    }

    public final CacheItem.Status getStatus(final String key)
    {
        return getItem(key).status;
    }

    /**
     * @return true when the key is held and its file is in the cache
     */
    public final boolean isCached(final String key)
    {
        return getItem(key).flag;
    }

    public final String getFilePath(final String key)
    {
        return getItem(key).filePath;
    }

    private CacheItem obtainItem(final String key)
    {
        // computeIfAbsent creates and stores the item in one atomic step, so two threads setting
        // the same new key end up sharing one item.
        return items.computeIfAbsent(key, (String k) -> new CacheItem());
    }

    /**
     * Sets the status of the item, creating it when missing, and tells the item listener when the
     * status changes.
     */
    public final void setStatus(final String key, final CacheItem.Status status)
    {
        final CacheItem item = obtainItem(key);
        // Comparing first means a repeated status notifies only once. A new item already starts at
        // READY, so setStatus(key, READY) on a new key stores the item but tells no one.
        if (item.status != status)
        {
            item.status = status;
            // The field is read once, so the null check and the call see the same listener even if
            // another thread changes it in between.
            final AudioCacheListener.ItemListener listener = itemListener;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    public final void setFlag(final String key, final boolean flag)
    {
        obtainItem(key).flag = flag;
    }

    public final void setFilePath(final String key, final String filePath)
    {
        obtainItem(key).filePath = filePath;
    }

    public final void setProgress(final String key, final int progress)
    {
        obtainItem(key).progress = progress;
    }

    /**
     * @return the cache folder
     */
    public final String getDirectory()
    {
        // This is the public Ringtones folder of external storage; CacheUtils.isReady tells
        // whether that storage is mounted.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /**
     * Names a file in the cache folder after the last segment of the key's URI path, adding a
     * number to the name while a file of that name exists or an item holds that path, so that
     * queued downloads of the same name get files of their own.
     */
    public final String createFilePath(final String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
            name = "audio";

        // dot > 0 keeps a name like .mp3 whole as the base with no extension, while a.b.mp3 splits
        // into a.b and .mp3, so numbers go before the last dot.
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        // Example: with song.mp3 on disk and song-1.mp3 held by an item, this tries song.mp3, then
        // song-1.mp3, and returns the path of song-2.mp3.
        for (int number = 1; file.exists() || holdsPath(file.getAbsolutePath()); number++)
            file = new File(getDirectory(), base + "-" + number + extension);

        return file.getAbsolutePath();
    }

    private boolean holdsPath(final String filePath)
    {
        // A linear scan over every item, so each candidate name costs one pass over the map.
        for (final CacheItem item : items.values())
            if (item.filePath.equals(filePath))
                return true;
        return false;
    }

    /**
     * Takes each item of other that this map lacks, and other's item where only other's is
     * cached. Where both are cached under different paths, this map's file stays and other's file
     * is deleted, which the map listener is told of.
     */
    public final void mergeFrom(final AudioCacheMap other)
    {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem ours = items.get(key);

            // A missing item, or ours not cached while theirs is, takes a copy of theirs, so the
            // two maps never share one CacheItem and later changes to other don't leak in.
            if ((ours == null) || (!ours.flag && theirs.flag))
            {
                items.put(key, theirs.copy());
            }
            else if (ours.flag && theirs.flag && !ours.filePath.equals(theirs.filePath))
            {
                // In this branch nothing is copied from other; only their file is removed.
                final File file = new File(theirs.filePath);
                // delete is tried first, and if it fails a file that no longer exists still counts
                // as success, so a path already gone reports true.
                final boolean success = file.delete() || !file.exists();
                final MapListener listener = mapListener;
                if (listener != null)
                    listener.onFileDeleted(key, theirs.filePath, success);
            }
        }
    }

    /**
     * Writes the key, status, flag and path of each item as one JSON object.
     */
    public final void writeTo(final OutputStream stream) throws IOException
    {
        final JSONObject root = new JSONObject();
        try
        {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                final CacheItem item = entry.getValue();
                final JSONObject value = new JSONObject();
                // Status is stored by enum name, which readFrom turns back with valueOf.
                value.put("status", item.status.name());
                value.put("flag", item.flag);
                value.put("path", item.filePath);
                root.put(entry.getKey(), value);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // The whole object is built in memory before this single write, so a JSONException writes
        // nothing to the stream.
        stream.write(root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the items written by writeTo into this map.
     */
    public final void readFrom(final InputStream stream) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // The whole stream is collected before parsing, because JSONObject needs the complete
        // text.
        for (int count; (count = stream.read(buffer)) > 0; )
            bytes.write(buffer, 0, count);

        try
        {
            final JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            for (final Iterator<String> keys = root.keys(); keys.hasNext(); )
            {
                final String key = keys.next();
                final JSONObject value = root.getJSONObject(key);
                final CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException on an unknown name, which is caught
                // below; items put before the failing key stay in this map.
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.flag = value.getBoolean("flag");
                item.filePath = value.getString("path");
                items.put(key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Parse errors and unknown status names both come out as IOException, the only failure
            // AudioCacheLoader and AudioCacheUpdater catch.
            throw new IOException(e);
        }
    }
}
