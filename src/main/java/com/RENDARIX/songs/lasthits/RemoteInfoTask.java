/*
 * Fetches a URL in the background and passes its response body to readId3 for the track's tags. An
 * answer other than 200 fails with ERROR_HTTP and the status code, and an IOException fails with
 * ERROR_IO and its message. The connection is closed on every path once it is opened.
 */
package com.RENDARIX.songs.lasthits;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v2 tags at the start of an MP3 file at a URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return fail("HTTP " + code + " for " + params[0], ERROR_HTTP);
                }
                return readId3(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.getMessage(), ERROR_IO);
        }
    }
}
