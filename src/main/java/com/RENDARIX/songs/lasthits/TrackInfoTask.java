package com.RENDARIX.songs.lasthits;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads track info in the background and hands it to a listener on the main thread.
 *
 * @param <P> what the info is read from.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(StreamMetadata info);

        default void onError(String message, int statusCode) {
        }
    }

    /** The source could not be read. */
    static final int ERROR_IO = -1;
    /** The server answered with an error status. */
    static final int ERROR_HTTP = -2;
    /** The answer could not be understood. */
    static final int ERROR_FORMAT = -3;

    final Listener listener;
    String errorMessage;
    int errorCode;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    StreamMetadata fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    /**
     * Reads the ID3v2 tags at the start of in and closes it; a stream without a tag fails with
     * ERROR_FORMAT.
     */
    StreamMetadata readId3(InputStream in) throws IOException {
        try {
            StreamMetadata info = Mp3InfoTask.readTags(in);
            return info != null ? info : fail("No ID3v2 tag", ERROR_FORMAT);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        if (info != null) {
            listener.onTrackInfoLoaded(info);
        } else {
            listener.onError(errorMessage, errorCode);
        }
    }
}
