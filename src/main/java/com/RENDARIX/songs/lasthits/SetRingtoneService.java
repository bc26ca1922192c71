/*
 * Handles each intent on IntentService's worker thread. It reads the track, its asset folder and
 * the sound type from prefixed extras, then gets the track's bytes from the app's assets or over
 * HTTP into a local file. It registers that file with the media store and sets the new entry as
 * the system default for the type. Success and failure each end with a local broadcast and a long
 * toast.
 */
package com.RENDARIX.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to external storage, adds it to the media store and makes it the default
 * ringtone, notification or alarm sound; broadcasts RINGTONE_SET or ERROR and shows the result.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.RENDARIX.songs.lasthits.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Only the alarm and notification types get their own label; every other value is named as
        // a ringtone.
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String message;
        Intent bc;
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // From Android 10 the media store takes the bytes itself; before, it lists a file.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // On Android 10 and later the file is only a staging copy in the cache directory.
            // Before that it is the final file in the public folder for the type.
            File dir = scoped ? getCacheDir() : Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file name is the part of the uri after its last slash, or the whole uri when it
            // has no slash.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File file = new File(dir, name);
            if (item.isAsset()) {
                // Asset uris are taken relative to the folder extra when one is given.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                copy(getAssets().open(path), new FileOutputStream(file));
            } else {
                // A chunk size of Integer.MAX_VALUE leaves only the final progress report, and
                // returning false never cancels. No content type is refused.
                FileFetcher.fetch(item.uri, file, "audio/*", null, new FileFetcher.ProgressCallback() {
                    @Override
                    public int getChunkSize() {
                        return Integer.MAX_VALUE;
                    }

                    @Override
                    public boolean reportProgress(long progressBytes) {
                        return false;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }
                });
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // The staged bytes are streamed into the new media store entry. The staging
                    // file is then deleted whether or not the insert succeeded.
                    copy(new FileInputStream(file), getContentResolver().openOutputStream(uri));
                }
                file.delete();
            } else {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the row points at the file by its path instead.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A failed insert on either branch becomes an IOException, so it takes the same error
            // path as a failed copy.
            if (uri == null) {
                throw new IOException(file.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(R.string.sound_set, item.title, typeName);
            bc = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            message = getString(R.string.unable_to_set_sound, typeName);
            bc = new Intent(PREFIX + "ERROR");
            bc.putExtra(PREFIX + "ERROR_MESSAGE", message);
        }
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
        final String toast = message;
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Closes both streams, the output first, whether or not the copy succeeds.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
