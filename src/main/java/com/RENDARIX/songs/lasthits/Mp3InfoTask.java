/*
 * Reads the ID3 tag of an MP3 asset in the background. doInBackground opens the asset and passes
 * its stream to readId3, and an IOException becomes a failure with ERROR_IO and its message.
 * readTags parses a v2.3 or v2.4 header, reads the whole tag body and walks its frames, using
 * syncSafe for sizes and decodeText for text.
 */
package com.RENDARIX.songs.lasthits;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the ID3v2 title, artist, album and year of an MP3 asset.
 */
public class Mp3InfoTask extends TrackInfoTask<AssetFileDescriptor> {

    Mp3InfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        try {
            return readId3(params[0].createInputStream());
        } catch (IOException e) {
            return fail(e.getMessage(), ERROR_IO);
        }
    }

    /**
     * Reads the text frames of an ID3v2.3 or v2.4 tag at the start of the stream.
     *
     * @return the tags, or null when the stream starts with no such tag.
     */
    static StreamMetadata readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        // readFully here and below throws EOFException when the stream ends before the header or
        // before the declared tag size.
        in.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return null;
        }
        // Bytes 6 to 9 hold the tag's size after its header, seven bits per byte.
        int size = syncSafe(header, 6);
        byte[] tag = new byte[size];
        in.readFully(tag);
        StreamMetadata info = new StreamMetadata();
        int pos = 0;
        // A zero first byte of a frame id marks padding and ends the walk. Having less room left
        // than one frame header also ends it.
        while (pos + 10 <= size && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            // In v2.4 frame sizes are syncsafe; in v2.3 they are a plain big-endian 32-bit
            // integer.
            int frameSize = version == 4 ? syncSafe(tag, pos + 4)
                    : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
            pos += 10;
            if (frameSize <= 0 || pos + frameSize > size) {
                break;
            }
            if (id.startsWith("T")) {
                String text = decodeText(tag, pos, frameSize);
                if ("TIT2".equals(id)) {
                    info.songTitle = text;
                } else if ("TPE1".equals(id)) {
                    info.artist = text;
                } else if ("TALB".equals(id)) {
                    info.album = text;
                } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    info.year = text;
                }
            }
            pos += frameSize;
        }
        return info;
    }

    /**
     * Keeps the low seven bits of each of four bytes: 0x00 0x00 0x02 0x01 gives 2 * 128 + 1 = 257.
     */
    private static int syncSafe(byte[] b, int offset) {
        return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14) | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
    }

    private static String decodeText(byte[] b, int offset, int length) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // The frame's first byte picks the charset, and a value outside 0 to 3 falls back to the
        // first entry. The text is cut at its first NUL and trimmed.
        int encoding = b[offset];
        Charset charset = Charset.forName(charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
        String text = new String(b, offset + 1, length - 1, charset);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
