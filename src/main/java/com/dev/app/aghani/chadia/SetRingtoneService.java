/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the item, asset folder and ringtone type from extras, runs setRingtone and turns success or
 * failure into one local broadcast. setRingtone picks the public folder for the type and streams
 * the bytes from an asset, URL or file into a file named after the uri's last segment. It then
 * inserts a MediaStore row flagged for that type and makes it the default sound.
 */
package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtones, notifications or alarms folder, registers it in
 * MediaStore and makes it the default sound of that type. Answers with the local broadcast
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.dev.app.aghani.chadia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result;
        try {
            // A missing item is null here; setRingtone then throws NullPointerException, which is
            // reported as ERROR.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setRingtone(item, folder, type);
            result = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // receivers must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // For example, uri "music/song.mp3" gives "song.mp3". A file of that name already in the
        // folder is overwritten by the copy.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, name);
        // copy closes the stream it is given, including when copying fails.
        copy(open(item, folder), file);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Only the flag for the chosen type is true; TYPE_ALARM, for example, sets IS_ALARM and
        // clears the other two.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // insert can return null; the plain file uri is then set as the default instead.
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /** The track's bytes: an asset (under folder), an http(s) URL or a file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a null or empty folder the uri itself is the asset path; otherwise folder "a"
            // and uri "b.mp3" open "a/b.mp3".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * The nested finally blocks close the output and then the input even if a read or write
     * throws; the input is closed even if the output file cannot be created.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String mimeType(String name) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A name with no known extension, such as "track", is stored as audio/mpeg.
        return type != null ? type : "audio/mpeg";
    }
}
