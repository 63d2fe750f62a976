/*
 * Moves data between streams: copy pumps bytes from input to output, and read decodes a whole
 * stream into a String. A null stream throws NullPointerException before anything is read.
 */
package com.xd.ads.common.net;

import com.xd.ads.common.utils.Preconditions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Streams {
    private static final String ERR_MSG_STREAM_NULL = "Stream must not be null.";

    public static void copy(InputStream input, OutputStream output) throws IOException {
        Preconditions.checkNotNull(input, ERR_MSG_STREAM_NULL);
        Preconditions.checkNotNull(output, ERR_MSG_STREAM_NULL);
        // The buffer is reused on every pass. Only bytesRead bytes are written because a read may
        // fill it partly, e.g. 500 of 16384.
        byte[] buffer = new byte[16384];

        while(true) {
            int bytesRead = input.read(buffer);
            if (bytesRead == -1) {
                // Returns without flushing or closing either stream, so the caller owns both.
                return;
            }

            output.write(buffer, 0, bytesRead);
        }
    }

    public static String read(InputStream input) throws IOException {
        Preconditions.checkNotNull(input, ERR_MSG_STREAM_NULL);
        BufferedInputStream inputStream = null;
        InputStreamReader reader = null;

        String content;
        try {
            inputStream = new BufferedInputStream(input);
            // No charset is given, so decoding uses the platform default.
            reader = new InputStreamReader(inputStream);
            StringBuilder result = new StringBuilder();
            char[] buffer = new char[2048];

            int bytesRead;
            while((bytesRead = reader.read(buffer)) != -1) {
                result.append(buffer, 0, bytesRead);
            }

            content = result.toString();
        } finally {
            if (inputStream != null) {
                // Closing the wrapper also closes the caller's stream.
                inputStream.close();
            }

            if (reader != null) {
                reader.close();
            }

        }

        return content;
    }
}
