/*
 * Fetches the status page from the same host and port as a stream URL, strips its markup and
 * splits the body into the seven fields of StreamMetadata. An HTTP error, a short body, a
 * non-numeric count or an IOException each end in fail with the stream URL and its own error code.
 */
package com.RENDARIX.songs.lasthits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A stream that can't be read is reported with its URL as the message, then shown with empty
 * metadata.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String uri = params[0];
        try {
            URL url = new URL(new URL(uri), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The server gives the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return fail(uri, ERROR_HTTP);
                }
                StringBuilder page = new StringBuilder();
                // Lines are joined with no separator, so a body split across lines is rejoined
                // before it is parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        page.append(line);
                    }
                } finally {
                    reader.close();
                }
                // Removes every tag, such as <html> and <body>, and leaves the bare comma list.
                String body = page.toString().replaceAll("<[^>]*>", "");
                // The limit of 7 keeps commas inside the title: "5,1,10,100,4,128,Artist, Song"
                // gives the title "Artist, Song".
                String[] fields = body.split(",", 7);
                if (fields.length < 7) {
                    return fail(uri, ERROR_FORMAT);
                }
                StreamMetadata info = new StreamMetadata();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.status = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                info.songTitle = fields[6].trim();
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            return fail(uri, ERROR_FORMAT);
        } catch (IOException e) {
            return fail(uri, ERROR_IO);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        super.onPostExecute(info);
        // After the base class handles the result, a null result also sends empty metadata to the
        // listener.
        if (info == null) {
            listener.onTrackInfoLoaded(StreamMetadata.empty());
        }
    }
}
