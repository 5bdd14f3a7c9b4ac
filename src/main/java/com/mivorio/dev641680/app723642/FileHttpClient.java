package com.mivorio.dev641680.app723642;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP for FileDownloader: opens a connection and copies its body to a file, reporting progress
 * after each full buffer.
 */
final class FileHttpClient {
    // A download is written to the destination path plus this suffix and renamed when complete.
    static final String PARTIAL_SUFFIX = ".part";

    interface ProgressCallback {
        int getBufferSize();

        // Returns true to stop the copy.
        boolean reportProgress(long bytesCopied);

        void setTotalBytes(long totalBytes);
    }

    private FileHttpClient() {}

    /**
     * Connects and checks the response code. Returns null for a URL that is not HTTP; an HTTP
     * error status is thrown as an IOException.
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        // Other schemes, such as file:, give null rather than an error.
        if (!(urlConnection instanceof HttpURLConnection)) return null;
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode connects and sends the request, so the timeouts and headers must be set
        // before it.
        int code = connection.getResponseCode();
        // Only 2xx passes. A redirect the connection did not follow lands here too.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
        }
        return connection;
    }

    // Compares the MIME type of the response, without its parameters, with each of the types.
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // With no Content-Type, nothing counts as unacceptable.
        if (contentType == null) return false;
        // For example, "Text/HTML; charset=UTF-8" becomes "text/html".
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (mimeType.equalsIgnoreCase(unacceptable)) return true;
        }
        return false;
    }

    /**
     * Copies the body to savePath. When the callback asks to stop, the partial file is deleted
     * and nothing is written to savePath.
     */
    static void download(HttpURLConnection connection, File savePath, ProgressCallback callback) throws IOException {
        File partial = new File(savePath.getPath() + PARTIAL_SUFFIX);
        boolean complete = false;
        try {
            // The length is -1 when unknown, and the callback gets it as is.
            callback.setTotalBytes(connection.getContentLength());
            // The buffer size must be above zero, since a zero-length read returns 0 and the loop
            // never ends.
            byte[] buffer = new byte[callback.getBufferSize()];
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                long copied = 0;
                int filled = 0;
                int read;
                // Reads fill the whole buffer before each write, so progress comes once per full
                // buffer. A 10000-byte body with a 4096-byte buffer reports 4096, 8192, then
                // 10000.
                while (!stopped && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += read;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        copied += filled;
                        filled = 0;
                        stopped = callback.reportProgress(copied);
                    }
                }
                // The last, short piece of the body.
                if (!stopped && filled > 0) {
                    out.write(buffer, 0, filled);
                    stopped = callback.reportProgress(copied + filled);
                }
            } finally {
                out.close();
                in.close();
            }
            // complete stays false, so the finally block deletes the partial file.
            if (stopped) return;
            // The rename means a half-written file never appears at savePath.
            if (!partial.renameTo(savePath)) throw new IOException("Unable to write " + savePath);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) partial.delete();
        }
    }
}
