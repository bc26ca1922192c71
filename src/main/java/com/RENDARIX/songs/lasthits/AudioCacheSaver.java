/*
 * Persists a cache map. It looks up the map that the cache service registered under the requested
 * file name, serializes it with toJson and writes it as UTF-8 to the app-private file of that
 * name, replacing the old content. The result goes out as a local broadcast ending in SAVED or
 * ERROR, with the request's extras copied on so a listener can match it to its request. The static
 * helpers for the foreground notification, for writing and for broadcasting are shared with the
 * loader and the updater.
 */
package com.RENDARIX.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a tracking file name to that app-private file and
 * broadcasts SAVED or ERROR. It runs in the foreground, as the cache starts it.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground with the cache's
     * notification.
     */
    static void startForeground(android.app.Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
        // The id comes from resources, so the saver and the updater share one foreground
        // notification.
        service.startForeground(R.id.audio_download_notification, notification);
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Broadcasts a cache service's result under action, with the request's extras.
     */
    static void broadcastResult(Context context, String action, Intent request) {
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file or download the result
        // belongs to.
        bc.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bc);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        // A file name with no registered map ends as ERROR and leaves the file untouched.
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        broadcastResult(this, "com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast." + result, intent);
        // Leaves the foreground and removes the notification once the result has been sent.
        stopForeground(true);
    }
}
