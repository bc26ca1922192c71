/*
 * Marks one uri as downloaded in a named tracking file. It takes the map registered with the cache
 * service under that name, or else reads the file, or else starts an empty map. It then sets the
 * path, marks the file as kept, sets the status to DOWNLOADED and writes the map back. Any other
 * action, and any read, parse or write failure, ends in an ERROR broadcast.
 */
package com.RENDARIX.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a tracking file that is not the cache's current one (SET_DOWNLOADED), and
 * broadcasts SAVED or ERROR with the download's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String result = "ERROR";
        if ("com.RENDARIX.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.KEY");
            String path = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.PATH");
            try {
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    File file = getFileStreamPath(filename);
                    // A map read from disk or newly made is written back but not registered, so
                    // only the file changes.
                    map = file.exists() ? AudioCacheMap.fromJson(AudioCacheLoader.readText(file)) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setPersistent(key, true);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcastResult(this, "com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
