/*
 * Fetches a stream server's one-line status page, parses its seven values into a DialogResult and
 * reports to the listener. doInBackground stores the URL and an error code in fields, and
 * onPostExecute reads them afterwards. A failure therefore reaches listener.onError with its
 * cause, and then onMetadataLoaded still gets an empty result.
 */
package com.mivorio.dev845013.app1023658;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page (/7.html) of the stream's server.
 * The page is one line, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE", inside a little HTML. Executed with the stream URL.
 */
final class RadioMetadataTask extends MetadataLoadTask<String, DialogResult> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;
    private String url;
    /**
     * Set only on the paths that return null, and read only when the result is null.
     */
    private int errorCode;

    RadioMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DialogResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // v1 servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            DialogResult result = parse(readPage(connection.getInputStream()));
            if (result == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DialogResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = DialogResult.empty();
        }
        listener.onMetadataLoaded(result);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so up to 16384 plus one buffer less a byte
            // (20479 bytes) can be kept. Anything beyond that is never read.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), "ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** The status line without its tags, split into the seven values; null when it is not one. */
    private static DialogResult parse(String page) {
        // For example, "<html><body>3,1,9,100,5,128,Band - Song, Live</body></html>" yields six
        // counts and the title "Band - Song, Live".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The song title is last and may itself contain commas.
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        DialogResult result = new DialogResult();
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.status = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = values[6].trim();
        return result;
    }
}
