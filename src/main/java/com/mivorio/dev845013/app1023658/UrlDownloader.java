/*
 * Streams one URL into a local file, with timeouts, status and content-type checks, and optional
 * progress reporting. download checks the response before touching the file system. It then copies
 * the body into targetFile plus ".part", reporting to the listener by byte interval or by elapsed
 * time, and finally moves the part file into place. A completion flag read in the outer finally
 * decides whether the part file is deleted, and an HTTP connection is always disconnected there.
 */
package com.mivorio.dev845013.app1023658;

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
 * Fetches a URL into a file. The data is written to a ".part" file beside the target, which
 * replaces the target only when the whole body has arrived; on an error or a cancel it is deleted,
 * so a broken transfer never leaves a file that looks downloaded.
 */
public final class UrlDownloader {
    public interface ProgressListener {
        /** Bytes between progress calls. */
        int getProgressInterval();

        /** Called with the bytes received so far; returns true to cancel the transfer. */
        boolean onProgress(long progressBytes);

        /** Called before the body is read with the announced length, -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    /** A transfer that goes slowly still reports its progress this often, so a cancel is seen soon. */
    private static final long MAX_SILENT_MILLIS = 1000;

    private UrlDownloader() {
    }

    /**
     * GETs sourceUri with the given Accept header into targetFile. Returns false when the listener
     * cancelled the transfer. Throws IOException for a failed request, an answer other than 2xx, or
     * a body whose MIME type is one of unacceptableMimeTypes.
     */
    public static boolean download(String sourceUri, File targetFile, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // Non-HTTP schemes still open a connection, but they skip the status check below.
        URLConnection urlConnection = new URL(sourceUri).openConnection();
        // 15 s to connect and 30 s between reads; a timeout surfaces as an IOException from
        // getResponseCode or read.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(30000);
        if (acceptHeader != null) {
            urlConnection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(targetFile.getPath() + ".part");
        boolean complete = false;
        try {
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                int code = connection.getResponseCode();
                // Anything outside 200 to 299 is refused, for example a 304 or a 404.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + sourceUri);
                }
            }
            String contentType = urlConnection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is ignored, so "Text/HTML;
                // charset=utf-8" compares as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + sourceUri);
                    }
                }
            }
            if (listener != null) {
                // getContentLength gives -1 without a Content-Length header, and also for bodies
                // larger than Integer.MAX_VALUE bytes.
                listener.setTotalBytes(urlConnection.getContentLength());
            }

            File parent = targetFile.getParentFile();
            if (parent != null) {
                // The part file sits beside the target, so the parent must exist before it is
                // opened; a failed mkdirs shows up as the FileOutputStream exception.
                parent.mkdirs();
            }
            InputStream in = urlConnection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                // Without a listener the byte threshold is never reached, and the time check is
                // guarded by the listener test, so no reports happen.
                long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
                long lastReportTime = System.currentTimeMillis();
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    total += count;
                    long now = System.currentTimeMillis();
                    // For example, with an interval of 65536 the first report comes at the chunk
                    // that brings the total to 64 KiB, and the next 64 KiB after that total. A
                    // slow link that has gone a second without a report is reported anyway.
                    if (listener != null && (total >= nextReport || now - lastReportTime >= MAX_SILENT_MILLIS)) {
                        if (listener.onProgress(total)) {
                            // Returning here leaves complete false. The inner finally closes both
                            // streams first, then the outer finally deletes the part file.
                            return false;
                        }
                        // The next threshold counts from the actual total, so a chunk that
                        // overshoots does not shorten the following interval.
                        nextReport = total + listener.getProgressInterval();
                        lastReportTime = now;
                    }
                }
            } finally {
                // Both streams are closed before the rename, so the part file is complete and
                // released when it is moved.
                out.close();
                in.close();
            }
            // An existing target is removed first, because File.renameTo can fail when the
            // destination exists.
            if (targetFile.exists() && !targetFile.delete()) {
                throw new IOException("Cannot replace " + targetFile);
            }
            if (!partFile.renameTo(targetFile)) {
                throw new IOException("Cannot write " + targetFile);
            }
            complete = true;
            return true;
        } finally {
            // Every throw lands here, including the status and MIME checks that run before the
            // part file exists; deleting an absent file does nothing.
            if (!complete) {
                partFile.delete();
            }
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
    }
}
