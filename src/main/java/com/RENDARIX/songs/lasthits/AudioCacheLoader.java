/*
 * Loads a saved cache map from the app-private file named in the request and registers it with the
 * cache service under that same name. It reports the outcome by a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The whole file is read as UTF-8 text and parsed by
 * AudioCacheMap.fromJson, so a read failure and bad JSON both end as ERROR.
 */
package com.RENDARIX.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Reads a tracking file into a cache map, registers it under the file name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, passing on the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory in chunks and decodes it as UTF-8; the stream is closed in
     * finally even when a read throws.
     */
    static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
        String result;
        // A request without a FILENAME extra takes the FILE_NOT_FOUND path, just like a file that
        // does not exist.
        File file = filename != null ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after it has parsed completely, so a broken file
                // registers nothing.
                AudioCacheService.registerMap(filename, AudioCacheMap.fromJson(readText(file)));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        AudioCacheSaver.broadcastResult(this, "com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast." + result, intent);
    }
}
