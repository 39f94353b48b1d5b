/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the item, folder
 * and sound type, store copies the track into a shared audio folder and returns its MediaStore
 * entry, and only once that returns is the entry made the default for the type. store opens the
 * source, builds the column values, then writes either through a MediaStore entry on Android 10
 * and later or straight to the public folder before that, and findOrInsert reuses a matching row
 * or adds one. Any IOException or RuntimeException on the way ends in the ERROR broadcast.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset of the
 * playlist's folder, or a file at a URL) is copied to the shared folder of that sound type through
 * the MediaStore and handed to RingtoneManager. The outcome goes out as a local RINGTONE_SET or
 * ERROR broadcast, the latter with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The item must be a Parcelable AudioItem; the folder may be absent, in which case an asset is
     * opened by its uri alone; a missing type falls back to TYPE_RINGTONE.
     */
    public static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET carries EXTRA_RINGTONE_TYPE back, and ERROR carries EXTRA_ERROR_MESSAGE.
     */
    public static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once, with no broadcast of either kind.
        if (intent == null) {
            return;
        }
        // A missing item extra is null here, so store throws a NullPointerException, which the
        // catch below turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // store runs first, so the default is changed only after the copy and the MediaStore
            // entry both succeed; a SecurityException from either call is a RuntimeException and
            // is reported too.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // An exception with no message, such as a bare NullPointerException, is reported by
            // its toString, so the extra is never null.
            result.putExtra(EXTRA_ERROR_MESSAGE, (e.getMessage() != null) ? e.getMessage() : e.toString());
        }
        // IntentFilter matching needs every category of the intent in the filter, so receivers
        // must register with CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder of the sound type and returns its MediaStore entry,
     * flagged for that type. An entry this service made earlier for the same file name is reused.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, such as TYPE_ALL, lands in the ringtones
        // folder; for example TYPE_NOTIFICATION picks DIRECTORY_NOTIFICATIONS here and
        // IS_NOTIFICATION below.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS :
                (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_RINGTONES;
        // The flag column is chosen by the same chain, so folder and flag always agree.
        String flag = (type == RingtoneManager.TYPE_ALARM) ? MediaStore.Audio.AudioColumns.IS_ALARM :
                (type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION :
                        MediaStore.Audio.AudioColumns.IS_RINGTONE;
        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open((folder != null) ? folder + "/" + item.uri : item.uri);
            // The file name is the last path segment, so item uri "sounds/bell.mp3" in folder
            // "pack" opens asset "pack/sounds/bell.mp3" and is stored as "bell.mp3".
            name = new File(item.uri).getName();
        } else {
            in = new URL(item.uri).openConnection().getInputStream();
            // With no content disposition or MIME type given, the name is guessed from the URL
            // alone.
            name = URLUtil.guessFileName(item.uri, null, null);
        }
        ContentValues values = new ContentValues();
        // A null title falls back to the file name, so the entry always has one.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        // The MIME type is guessed from the file extension and may be null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);
        // The source stream is closed here on both branches, whether the copy succeeds or throws.
        try (InputStream input = in) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file; it is written through the entry.
                String path = directory + "/";
                // The query below matches on the same name and path strings put here, so a second
                // request for the same file name in the same folder updates that row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
                Uri uri = findOrInsert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                                + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, path);
                // Mode "wt" truncates, so a reused entry holding a longer older file does not keep
                // its tail.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    copy(input, out);
                }
                return uri;
            }
            // Before Android 10 the file is written straight into the public folder and registered
            // by its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // A folder that neither exists nor can be made raises an IOException, which becomes an
            // ERROR broadcast.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            // FileOutputStream truncates, so a file of the same name from an earlier request is
            // overwritten.
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(input, out);
            }
            String path = file.getAbsolutePath();
            // The DATA column holds the absolute path, which is also the lookup key below.
            values.put(MediaStore.MediaColumns.DATA, path);
            // getContentUriForPath picks the internal or external audio collection from the path.
            return findOrInsert(MediaStore.Audio.Media.getContentUriForPath(path), values,
                    MediaStore.MediaColumns.DATA + "=?", path);
        }
    }

    /**
     * Queries the collection for rows matching selection and args; the first match is updated with
     * values and returned, otherwise a new row is inserted. A null cursor skips straight to the
     * insert.
     */
    private Uri findOrInsert(Uri collection, ContentValues values, String selection, String... args)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        if (cursor != null) {
            try {
                // Only the first matching row is reused; further duplicates are left as they are.
                if (cursor.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            } finally {
                cursor.close();
            }
        }
        // A null result from insert is turned into an IOException so the caller reports it instead
        // of passing a null URI on.
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("The MediaStore did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    /**
     * Copies until read returns -1 in 8192-byte chunks, writing only the count read each time;
     * 20000 bytes go out as 8192, 8192 and 3616. Neither stream is closed here; the callers' try
     * blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
