/*
 * Collects every byte of a stream in memory, then decodes them all as UTF-8 text.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream as UTF-8 text.
 */
public abstract class StreamReader {
    public static String readToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            text.write(buffer, 0, count);
        }
        // Decoding once at the end keeps intact a multibyte character that is split across two
        // reads.
        return text.toString("UTF-8");
    }
}
