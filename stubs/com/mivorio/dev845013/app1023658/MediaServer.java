package com.mivorio.dev845013.app1023658;

/*
 * STAND-IN for the app's outside media server (podcast host and SHOUTcast radio), which cannot be
 * had here. A JDK com.sun.net.httpserver server on 127.0.0.1:18457, the address that the screens'
 * track_files arrays name. Tests and the start run it; the app itself never starts it.
 *
 *   /feed/NNNNNN.xml         RSS 2.0 feed of screen NNNNNN: channel title, description, author,
 *                            image and link, two items whose enclosures are audio files below
 *   /audio/NNNNNN_NAME.wav   small WAV files (remote, episode1, episode2) with Content-Length and
 *                            Range (206) support
 *   /live                    an endless audio stream, written chunked until the client closes
 *   /7.html                  SHOUTcast v1 status line computed from the open /live connections:
 *                            listeners,status,peak,max,unique,bitrate,title
 *   /html/track.wav          answers text/html instead of audio (like a captive portal)
 *   anything else            404
 *
 * stop() takes it down (connections closed unanswered) and start() brings it up again.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

public final class MediaServer {
    public static final int PORT = 18457;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    public static final String[] SCREENS = {
            "584702", "584703", "584704", "584706", "584707", "584709", "584714", "584715", "584717", "584720"};
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 32;
    static final String STREAM_TITLE = "Stand-in live stream";
    /** A stream connection ends by itself after this long. */
    static final long MAX_STREAM_MILLIS = 30 * 60 * 1000;
    private static final String CONTROL = MediaServer.class.getName() + ".control";

    private static Consumer<Boolean> control;
    private static volatile boolean up;
    private static final Map<String, byte[]> files = new HashMap<>();
    /** Open stream connections per client address. */
    private static final Map<String, Integer> listeners = new LinkedHashMap<>();
    private static int openStreams;
    private static int peakStreams;

    private MediaServer() {
    }

    /**
     * Starts the server, or brings it up again after stop(); returns the base URL. Test sandboxes
     * may load this class more than once, so the server of this JVM is found through a system
     * property that holds its switch.
     */
    public static String start() throws IOException {
        synchronized (System.class) {
            Object current = System.getProperties().get(CONTROL);
            if (current instanceof Consumer) {
                @SuppressWarnings("unchecked")
                Consumer<Boolean> upSwitch = (Consumer<Boolean>) current;
                upSwitch.accept(true);
                return BASE_URL;
            }
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 16);
            synchronized (MediaServer.class) {
                if (files.isEmpty()) {
                    for (String screen : SCREENS) {
                        files.put("/audio/" + screen + "_remote.wav", wav(440, SAMPLE_RATE / 2));
                        files.put("/audio/" + screen + "_episode1.wav", wav(523, SAMPLE_RATE / 2));
                        files.put("/audio/" + screen + "_episode2.wav", wav(659, SAMPLE_RATE / 2));
                    }
                }
                ThreadFactory daemons = new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "MediaServer");
                        thread.setDaemon(true);
                        return thread;
                    }
                };
                httpServer.setExecutor(Executors.newCachedThreadPool(daemons));
                httpServer.createContext("/", MediaServer::handle);
                httpServer.start();
                up = true;
                control = new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isUp) {
                        setUp(isUp);
                    }
                };
            }
            System.getProperties().put(CONTROL, control);
            return BASE_URL;
        }
    }

    /**
     * Takes the server down: every connection is closed unanswered, as by a server that died,
     * and open streams end. This JVM keeps the port, so no other one serves it meanwhile.
     */
    public static void stop() {
        synchronized (System.class) {
            Object current = System.getProperties().get(CONTROL);
            if (current instanceof Consumer) {
                @SuppressWarnings("unchecked")
                Consumer<Boolean> upSwitch = (Consumer<Boolean>) current;
                upSwitch.accept(false);
            }
        }
    }

    private static synchronized void setUp(boolean isUp) {
        up = isUp;
        if (!isUp) {
            synchronized (listeners) {
                listeners.clear();
                openStreams = 0;
                peakStreams = 0;
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!up) {
                return;
            }
            exchange.getResponseHeaders().set("X-Stand-In", "MediaServer");
            if (path.startsWith("/feed/") && path.endsWith(".xml")) {
                String screen = path.substring("/feed/".length(), path.length() - ".xml".length());
                if (java.util.Arrays.asList(SCREENS).contains(screen)) {
                    send(exchange, 200, "application/rss+xml; charset=utf-8", feed(screen));
                    return;
                }
            } else if (files.containsKey(path)) {
                sendAudio(exchange, files.get(path));
                return;
            } else if ("/live".equals(path)) {
                stream(exchange);
                return;
            } else if ("/7.html".equals(path)) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
                return;
            } else if ("/html/track.wav".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body>Please log in to continue.</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    /** Answers a Range request "bytes=a-b", "bytes=a-" or "bytes=-n" with 206, others with 200. */
    private static void sendAudio(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            send(exchange, 200, "audio/wav", data);
            return;
        }
        String spec = range.substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        long start;
        long end;
        try {
            if (dash == 0) {
                start = Math.max(0, data.length - Long.parseLong(spec.substring(1)));
                end = data.length - 1;
            } else {
                start = Long.parseLong(spec.substring(0, dash));
                end = dash == spec.length() - 1 ? data.length - 1 : Long.parseLong(spec.substring(dash + 1));
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            send(exchange, 200, "audio/wav", data);
            return;
        }
        end = Math.min(end, data.length - 1);
        if (dash < 0 || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(data, (int) start, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(exchange, 206, "audio/wav", part);
    }

    /** Writes a WAV header and then a tone in real time, chunked, until the client or the server stops. */
    private static void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (listeners) {
            Integer count = listeners.get(client);
            listeners.put(client, count == null ? 1 : count + 1);
            openStreams++;
            peakStreams = Math.max(peakStreams, openStreams);
        }
        try {
            // The reply starts with an HTTP/1.1 200 status line and chunked encoding, where a
            // SHOUTcast v1 server answers a stream request with an ICY 200 OK line and raw bytes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(0x7FFFFFF0));
            // The body is 8-bit PCM WAV, where SHOUTcast v1 streams carry compressed audio such as
            // MP3.
            byte[] chunk = tone(330, SAMPLE_RATE / 10);
            // Counted in chunks of 100 ms: test sandboxes may fake the clock.
            for (long chunks = MAX_STREAM_MILLIS / 100; up && chunks > 0; chunks--) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream, or the server stops
        } finally {
            synchronized (listeners) {
                Integer count = listeners.get(client);
                if (count != null && count > 1) {
                    listeners.put(client, count - 1);
                } else {
                    listeners.remove(client);
                }
                openStreams = Math.max(0, openStreams - 1);
            }
        }
    }

    static String statusPage() {
        synchronized (listeners) {
            // The second field, stream status, is always 1 here; a SHOUTcast v1 server gives 0
            // while no source feeds it.
            return "<html><body>" + openStreams + ",1," + peakStreams + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + bitrate() + "," + STREAM_TITLE + "</body></html>";
        }
    }

    /** kbit/s of the 8-bit mono stream. */
    private static int bitrate() {
        return SAMPLE_RATE * 8 / 1000;
    }

    static byte[] feed(String screen) {
        String base = BASE_URL + "audio/" + screen;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel>\n"
                + "<title>Audio " + screen + " podcast</title>\n"
                + "<link>" + BASE_URL + "feed/" + screen + ".html</link>\n"
                + "<description>Episodes of screen " + screen + " &amp; friends</description>\n"
                + "<itunes:author>Mivorio Radio</itunes:author>\n"
                + "<image><url>" + BASE_URL + "feed/" + screen + ".png</url><title>Audio " + screen
                + "</title></image>\n"
                + item("Episode 1", "The first episode", "Mon, 06 Jan 2025 08:00:00 GMT", base + "_episode1.wav")
                + item("Episode 2", "The second episode", "Mon, 13 Jan 2025 08:00:00 GMT", base + "_episode2.wav")
                + "</channel>\n</rss>\n";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static String item(String title, String description, String date, String url) {
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + "<pubDate>" + date + "</pubDate>"
                + "<enclosure url=\"" + url + "\" type=\"audio/wav\" length=\"" + (44 + SAMPLE_RATE / 2) + "\"/>"
                + "</item>\n";
    }

    private static byte[] wav(int frequency, int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = wavHeader(samples);
        out.write(header, 0, header.length);
        byte[] data = tone(frequency, samples);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** 8-bit unsigned mono PCM samples of a sine tone. */
    private static byte[] tone(int frequency, int samples) {
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++) {
            data[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return data;
    }

    private static byte[] wavHeader(int dataLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataLength);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE);
        writeShort(out, 1);
        writeShort(out, 8);
        writeAscii(out, "data");
        writeInt(out, dataLength);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
        writeShort(out, (value >>> 16) & 0xFFFF);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }
}
