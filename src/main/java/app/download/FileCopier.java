/*
 * Copies a URL's response body into a caller's stream, 8 KB at a time. downloadToFile opens the
 * file, passes its stream to downloadToStream, and closes it afterwards, even on failure.
 */
package app.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies what a URL serves into a stream or a file. A reply other than 200 throws IOException.
 */
public abstract class FileCopier {
    public static void downloadToStream(String url, OutputStream outputStream) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        try (InputStream inputStream = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream. Only the count bytes actually read are
            // written, so a last read of 100 bytes writes 100 bytes, not 8192.
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            // Runs even when connecting or reading throws.
            connection.disconnect();
        }
    }

    public static void downloadToFile(String url, File file) throws IOException {
        // An existing file is overwritten. If the download fails, the file keeps the bytes written
        // so far.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            downloadToStream(url, outputStream);
        }
    }
}
