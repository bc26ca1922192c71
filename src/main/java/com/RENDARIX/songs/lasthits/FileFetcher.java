/*
 * Downloads one URL into a local file through HttpURLConnection, refusing any answer other than
 * 200 and any content type the caller lists. Bytes go first to a ".part" file beside the target,
 * which replaces the target only after the whole body is read. The caller's ProgressCallback
 * receives the total length and decides at each report whether to stop; a true answer ends the
 * transfer without an exception.
 */
package com.RENDARIX.songs.lasthits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress chunk by chunk.
 */
final class FileFetcher {

    interface ProgressCallback {
        int getChunkSize();

        /**
         * @return true when the transfer is cancelled.
         */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Writes to a ".part" file beside the target and renames it when complete; a cancelled transfer
     * removes the part file and returns without the target.
     *
     * @throws IOException for an answer other than 200, a content type in unacceptableTypes, or a
     *                     failed transfer.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableTypes,
                      ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                // Parameters after the first semicolon are dropped before the comparison, which
                // ignores case: "text/html; charset=UTF-8" becomes "text/html".
                String mime = contentType.split(";")[0].trim();
                for (String type : unacceptableTypes) {
                    if (type.equalsIgnoreCase(mime)) {
                        throw new IOException("Unacceptable content type " + mime + " for " + uri);
                    }
                }
            }
            // This is -1 when the server sends no length, because getContentLength returns -1
            // then.
            callback.setTotalBytes(connection.getContentLength());

            File part = new File(file.getPath() + ".part");
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a chunk size of 65536 and full 8192-byte reads, a report goes out after
                    // every eighth read. A chunk size of Integer.MAX_VALUE leaves only the final
                    // report.
                    if (done - reported >= callback.getChunkSize()) {
                        reported = done;
                        if (callback.reportProgress(done)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The final report carries the full byte count and can still cancel a transfer whose
            // body was read completely.
            if (!cancelled && callback.reportProgress(done)) {
                cancelled = true;
            }
            if (cancelled) {
                part.delete();
                return;
            }
            // An existing target is removed first. If that removal or the rename fails, the part
            // file is removed and the call throws.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                part.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
