package net.mivorio.dev260045.app790958;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HTTP downloads for FileDownloader.
 */
public class HttpDownloader {

    /**
     * Receives the size of a download, chooses its buffer and hears of its progress.
     */
    public interface DownloadCallback {
        /** Called once with the Content-Length, or -1 when the server sends none. */
        void setTotalBytes(long totalBytes);

        /** Bytes read between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    /**
     * Connects to url and returns the connection once the server answered with a success code.
     * A null acceptHeader or userAgent leaves that header out. An error answer or a URL that is
     * not HTTP throws IOException.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the MIME type of the answer, parameters left off, is one of unacceptableMimeTypes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int p = contentType.indexOf(';');
        String mimeType = (p >= 0 ? contentType.substring(0, p) : contentType).trim();
        for (String unacceptable : unacceptableMimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to target, reporting progress each time the buffer is full and at the end.
     * A download that fails or is stopped by the callback leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File target, DownloadCallback callback) throws IOException {
        callback.setTotalBytes(connection.getContentLength());
        byte[] buffer = new byte[callback.getBufferSize()];
        long downloaded = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            int filled;
            do {
                filled = 0;
                int n;
                while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0) {
                    filled += n;
                }
                out.write(buffer, 0, filled);
                downloaded += filled;
                if (callback.onProgress(downloaded)) {
                    return;
                }
            } while (filled == buffer.length);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                target.delete();
            }
        }
    }
}
