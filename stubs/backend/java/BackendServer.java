/*
 * Backend stand-in: a local stand-in for the station's backend web services (station profile,
 * menu, page content, now playing, RSS feeds, schedule, song info, message uploads, live audio
 * streams). It serves one station from the data files beside it (stubs/backend/data) and from
 * the request; nothing about the station is written here.
 *
 * data/routes.txt maps a request path (a trailing * matches a prefix) to a data file, or to
 * "stream:FILE" for a live stream of a generated media file; "store" after it also saves the
 * request under the received folder. A path with no route is looked up as a file under the data
 * folder, and /media/NAME is served as is from the generated media folder (with Range support).
 * Streams are played on a port of their own (the stream port, by default the port + 1); on the
 * main port a stream path answers with a redirect there.
 *
 * Data files are templates: ${name} or ${name|default}, where name is
 *   base        this server's URL as the client reached it (http://host:port)
 *   stream_base the same with the stream port
 *   now, date   the time, in epoch seconds / as an RFC 1123 date
 *   client_ip   the client's address
 *   param.X     query or form parameter X of the request
 *   track.X     the track from data/tracks.txt chosen by the song_id parameter, else by the
 *               stream_meta parameter (StreamTitle='Artist - Title';), else the one on air now:
 *               id, artist, title, album, ad_sync, stream_title, seconds, and remaining (the
 *               seconds until the track on air ends)
 *   md5:NAME    the MD5 of the generated media file NAME
 * A name may hold one ${...} inside, as in ${md5:cover${track.id}.png}.
 * Values are escaped for the file type (JSON strings, XML/HTML text).
 *
 * A stream loops its file, paced at real time after a two second burst, and when the request has
 * "Icy-MetaData: 1" it answers with icy-metaint and puts StreamTitle='Artist - Title'; (the track
 * on air, from tracks.txt) into the stream every icy-metaint bytes (an empty block while the
 * title is unchanged).
 *
 * Run: java BackendServer.java [--host 127.0.0.1] [--port 8089] [--stream-port 8090] [--data DIR]
 *      [--media DIR] [--received DIR] [--metaint 16000]    (stubs/backend/start.sh runs it)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Pattern VAR = Pattern.compile("\\$\\{((?:[^{}|$]|\\$\\{[^{}]*\\})+)(?:\\|([^{}]*))?\\}");
    private static final Pattern INNER_VAR = Pattern.compile("\\$\\{([^{}|]+)(?:\\|([^{}]*))?\\}");
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final Path data;
    private final Path media;
    private final Path received;
    private final int metaint;
    private final int streamPort;

    private BackendServer(Map<String, String> opts) {
        data = Paths.get(opts.getOrDefault("data", "data")).toAbsolutePath().normalize();
        media = Paths.get(opts.getOrDefault("media", "out/media")).toAbsolutePath().normalize();
        received = Paths.get(opts.getOrDefault("received", "received")).toAbsolutePath().normalize();
        metaint = Integer.parseInt(opts.getOrDefault("metaint", "16000"));
        streamPort = Integer.parseInt(opts.getOrDefault("stream-port", Integer.toString(Integer.parseInt(opts.getOrDefault("port", "8089")) + 1)));
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        String host = opts.getOrDefault("host", "127.0.0.1");
        int port = Integer.parseInt(opts.getOrDefault("port", "8089"));
        BackendServer backend = new BackendServer(opts);
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        backend.listenForStreams(host, backend.streamPort);
        System.out.println("backend stand-in on http://" + host + ":" + port + " (streams on port " + backend.streamPort + ") data="
                + backend.data + " media=" + backend.media);
    }

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> uploads = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            parseBody(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes(), params, uploads);
            String[] route = route(path);
            if (route != null && route.length > 2 && route[2].equals("store")) {
                store(ex, path, params, uploads);
            }
            if (path.startsWith("/media/")) {
                status = serveMedia(ex, media.resolve(path.substring(7)).normalize());
            } else if (route != null && route[1].startsWith("stream:")) {
                ex.getResponseHeaders().set("Location", value("stream_base", null, ex, params, null) + ex.getRequestURI());
                status = send(ex, 302, new byte[0]);
            } else {
                Path file = data.resolve(route != null ? route[1] : path.substring(1)).normalize();
                if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                    status = reply(ex, 404, "text/plain", "not found: " + path);
                } else {
                    String name = file.getFileName().toString();
                    String ext = name.substring(name.lastIndexOf('.') + 1);
                    String text = fill(Files.readString(file), ex, params, ext);
                    status = reply(ex, 200, contentType(ext), text);
                }
            }
        } catch (IOException e) {
            status = -1; // the client went away
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = reply(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                status = -1;
            }
        } finally {
            ex.close();
        }
        log(ex, status);
    }

    /** Returns {path, target[, "store"]} from routes.txt: the exact path first, then prefixes. */
    private String[] route(String path) throws IOException {
        String[] prefixMatch = null;
        for (String line : Files.readAllLines(data.resolve("routes.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals(path)) {
                return f;
            }
            if (prefixMatch == null && f[0].endsWith("*") && path.startsWith(f[0].substring(0, f[0].length() - 1))) {
                prefixMatch = f;
            }
        }
        return prefixMatch;
    }

    private String fill(String text, HttpExchange ex, Map<String, String> params, String ext) {
        Map<String, String> track = new HashMap<>();
        Matcher m = VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // A name may hold one inner ${...}, as in ${md5:cover${track.id}.png}.
            Matcher inner = INNER_VAR.matcher(m.group(1));
            StringBuilder name = new StringBuilder();
            while (inner.find()) {
                inner.appendReplacement(name, Matcher.quoteReplacement(value(inner.group(1), inner.group(2), ex, params, track)));
            }
            inner.appendTail(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(escape(value(name.toString(), m.group(2), ex, params, track), ext)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String value(String name, String dflt, HttpExchange ex, Map<String, String> params, Map<String, String> track) {
        String value = null;
        try {
            if (name.equals("base") || name.equals("stream_base")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host != null ? host : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
                value = "http://" + (name.equals("base") ? host : host.replaceFirst(":\\d+$", "") + ":" + streamPort);
            } else if (name.equals("now")) {
                value = Long.toString(System.currentTimeMillis() / 1000);
            } else if (name.equals("date")) {
                value = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            } else if (name.equals("client_ip")) {
                value = ex.getRemoteAddress().getAddress().getHostAddress();
            } else if (name.startsWith("param.")) {
                value = params.get(name.substring(6));
            } else if (name.startsWith("track.")) {
                if (track.isEmpty()) {
                    track.putAll(track(params));
                }
                value = track.get(name.substring(6));
            } else if (name.startsWith("md5:")) {
                value = md5(media.resolve(name.substring(4)).normalize());
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't fill ${" + name + "}", e);
        }
        return value == null || value.isEmpty() ? (dflt == null ? "" : dflt) : value;
    }

    /**
     * tracks.txt lines: seconds | id | artist | title | album | ad_sync. The on-air track runs on
     * a clock from the epoch, so it is the same across restarts.
     */
    private Map<String, String> track(Map<String, String> params) throws IOException {
        List<String[]> tracks = new ArrayList<>();
        long total = 0;
        for (String line : Files.readAllLines(data.resolve("tracks.txt"))) {
            String[] f = line.split("\\|", -1);
            if (f.length >= 6 && !line.trim().startsWith("#")) {
                for (int i = 0; i < f.length; i++) {
                    f[i] = f[i].trim();
                }
                tracks.add(f);
                total += Long.parseLong(f[0]);
            }
        }
        String wantedId = params == null ? null : params.get("song_id");
        String wantedTitle = null;
        if (params != null && params.get("stream_meta") != null) {
            Matcher m = STREAM_TITLE.matcher(params.get("stream_meta"));
            wantedTitle = m.find() ? m.group(1) : null;
        }
        long clock = total == 0 ? 0 : (System.currentTimeMillis() / 1000) % total;
        String[] chosen = null;
        long remaining = 0;
        for (String[] f : tracks) {
            long seconds = Long.parseLong(f[0]);
            if (clock >= 0 && clock < seconds) {
                remaining = seconds - clock; // until the track on air ends
                if (wantedId == null && wantedTitle == null) {
                    chosen = f;
                }
            }
            if (chosen == null && (wantedId != null ? f[1].equals(wantedId) : wantedTitle != null && streamTitle(f[2], f[3]).equals(wantedTitle))) {
                chosen = f;
            }
            clock -= seconds;
        }
        if (chosen == null && wantedTitle != null) {
            // A title the list does not have is answered as the client heard it.
            int dash = wantedTitle.indexOf(" - ");
            chosen = new String[] {"0", "", dash < 0 ? "" : wantedTitle.substring(0, dash), dash < 0 ? wantedTitle : wantedTitle.substring(dash + 3), "", ""};
        }
        Map<String, String> track = new HashMap<>();
        if (chosen != null) {
            track.put("seconds", chosen[0]);
            track.put("id", chosen[1]);
            track.put("artist", chosen[2]);
            track.put("title", chosen[3]);
            track.put("album", chosen[4]);
            track.put("ad_sync", chosen[5]);
            track.put("stream_title", streamTitle(chosen[2], chosen[3]));
            track.put("remaining", Long.toString(Math.max(1, remaining)));
        }
        return track;
    }

    private static String streamTitle(String artist, String title) {
        // The client's ICY parser takes a value without quotes, and splits parts at ';'.
        return (artist.isEmpty() ? title : artist + " - " + title).replaceAll("['; ]+", " ").trim();
    }

    /**
     * Streams have a listener of their own: HttpServer writes header names as "Icy-metaint", and
     * the client looks the header up with a case-sensitive "icy-metaint".
     */
    private void listenForStreams(String host, int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(host));
        ExecutorService pool = Executors.newCachedThreadPool();
        Map<Socket, Long> lastWrite = new ConcurrentHashMap<>();
        // A client that stops reading (the player's format probe does) blocks its writes; close it.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> lastWrite.forEach((socket, at) -> {
            if (System.nanoTime() - at > 30_000_000_000L) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closed already
                }
            }
        }), 5, 5, TimeUnit.SECONDS);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    pool.execute(() -> stream(socket, lastWrite));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "stream-listener");
        acceptor.start();
    }

    private void stream(Socket socket, Map<Socket, Long> lastWrite) {
        String request = "";
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            StringBuilder head = new StringBuilder();
            int c;
            while (head.length() < 16384 && !head.toString().endsWith("\r\n\r\n") && (c = s.getInputStream().read()) >= 0) {
                head.append((char) c);
            }
            String[] requestLine = head.toString().split("\r\n", 2)[0].split(" ");
            request = requestLine[0] + (requestLine.length > 1 ? " " + requestLine[1] : "");
            String[] route = requestLine.length > 1 ? route(URI.create(requestLine[1]).getPath()) : null;
            OutputStream out = s.getOutputStream();
            if (route == null || !route[1].startsWith("stream:") || !Files.isRegularFile(media.resolve(route[1].substring(7)))) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nnot found\n".getBytes(StandardCharsets.ISO_8859_1));
                System.out.println(time() + " stream " + request + " -> 404");
                return;
            }
            String name = route[1].substring(7);
            byte[] bytes = Files.readAllBytes(media.resolve(name));
            long[] frames = scanFrames(bytes);
            int start = (int) frames[0];
            int end = (int) frames[1];
            long byteRate = frames[2];
            boolean icy = Pattern.compile("(?im)^icy-metadata:\\s*1\\s*$").matcher(head).find();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(name.substring(name.lastIndexOf('.') + 1))
                    + "\r\nCache-Control: no-cache\r\nicy-br: " + byteRate * 8 / 1000
                    + (icy ? "\r\nicy-metaint: " + metaint : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            System.out.println(time() + " stream " + request + " -> 200" + (icy ? " with ICY metadata" : ""));
            if (requestLine[0].equals("HEAD")) {
                return;
            }
            s.setSoTimeout(0);
            long startedAt = System.nanoTime();
            long sent = 0;
            int pos = start;
            int untilMeta = metaint;
            String lastTitle = null;
            while (true) {
                lastWrite.put(s, System.nanoTime());
                long allowed = byteRate * 2 + byteRate * (System.nanoTime() - startedAt) / 1_000_000_000L;
                if (sent >= allowed) {
                    Thread.sleep(50);
                    continue;
                }
                int n = (int) Math.min(Math.min(allowed - sent, byteRate / 10 + 1), end - pos);
                if (icy) {
                    n = Math.min(n, untilMeta);
                }
                out.write(bytes, pos, n);
                sent += n;
                pos += n;
                if (pos >= end) {
                    pos = start;
                }
                if (icy && (untilMeta -= n) == 0) {
                    untilMeta = metaint;
                    String title = track(null).getOrDefault("stream_title", "");
                    if (title.equals(lastTitle)) {
                        out.write(0);
                    } else {
                        byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                        int blocks = Math.min(127, (meta.length + 15) / 16);
                        byte[] block = new byte[1 + blocks * 16];
                        block[0] = (byte) blocks;
                        System.arraycopy(meta, 0, block, 1, Math.min(meta.length, blocks * 16));
                        out.write(block);
                        lastTitle = title;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println(time() + " stream " + request + " ended: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lastWrite.remove(socket);
        }
    }

    /**
     * Walks the MP3 or ADTS frames: returns {first frame offset, end of the last whole frame,
     * bytes per second}, so a loop joins at a frame boundary and is paced at the file's own rate.
     */
    private static long[] scanFrames(byte[] b) {
        int[] mp3Rates1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mp3Rates2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[] aacRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int first = -1;
        // An ID3v2 tag in front: 10 bytes of header plus its syncsafe size.
        int pos = b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                ? 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F)) : 0;
        double seconds = 0;
        while (pos + 7 < b.length) {
            int b1 = b[pos + 1] & 0xFF;
            int b2 = b[pos + 2] & 0xFF;
            int len = 0;
            double frameSeconds = 0;
            if ((b[pos] & 0xFF) == 0xFF && (b1 & 0xF6) == 0xF0 && ((b2 >> 2) & 0xF) < aacRates.length) {
                len = ((b[pos + 3] & 3) << 11) | ((b[pos + 4] & 0xFF) << 3) | ((b[pos + 5] & 0xE0) >> 5);
                frameSeconds = 1024.0 * ((b[pos + 6] & 3) + 1) / aacRates[(b2 >> 2) & 0xF];
            } else if ((b[pos] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && ((b1 >> 1) & 3) == 1 && (b2 >> 4) > 0 && (b2 >> 4) < 15 && ((b2 >> 2) & 3) < 3) {
                int version = (b1 >> 3) & 3;
                int rate = (version == 3 ? new int[] {44100, 48000, 32000} : version == 2 ? new int[] {22050, 24000, 16000} : new int[] {11025, 12000, 8000})[(b2 >> 2) & 3];
                int kbps = (version == 3 ? mp3Rates1 : mp3Rates2)[b2 >> 4];
                len = (version == 3 ? 144000 : 72000) * kbps / rate + ((b2 >> 1) & 1);
                frameSeconds = (version == 3 ? 1152.0 : 576.0) / rate;
            }
            if (len < 7 || pos + len > b.length) {
                if (first >= 0) {
                    break; // a cut last frame, a trailing tag or garbage
                }
                pos++;
                continue;
            }
            if (first < 0) {
                first = pos;
            }
            seconds += frameSeconds;
            pos += len;
        }
        if (first < 0 || seconds <= 0) {
            return new long[] {0, b.length, 16000};
        }
        return new long[] {first, pos, Math.max(1, Math.round((pos - first) / seconds))};
    }

    private int serveMedia(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            return reply(ex, 404, "text/plain", "not found: " + ex.getRequestURI().getPath());
        }
        byte[] bytes = Files.readAllBytes(file);
        int from = 0;
        int to = bytes.length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                return reply(ex, 416, "text/plain", "bad range");
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        String name = file.getFileName().toString();
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(name.substring(name.lastIndexOf('.') + 1)));
        byte[] body = new byte[to - from + 1];
        System.arraycopy(bytes, from, body, 0, body.length);
        return send(ex, status, body);
    }

    /** Saves what the request carried: its parameters in a .txt file, each upload beside it. */
    private void store(HttpExchange ex, String path, Map<String, String> params, Map<String, byte[]> uploads) throws IOException {
        Files.createDirectories(received);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
                + "-" + path.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
        StringBuilder sb = new StringBuilder(ex.getRequestMethod() + " " + path + " from " + ex.getRemoteAddress() + "\n");
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        for (Map.Entry<String, byte[]> e : uploads.entrySet()) {
            byte[] b = e.getValue();
            String ext = b.length > 8 && new String(b, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp") ? ".m4a"
                    : b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xF6) == 0xF0 ? ".aac"
                    : b.length > 2 && (new String(b, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3") || (b[0] & 0xFF) == 0xFF) ? ".mp3"
                    : ".bin";
            Path out = received.resolve(stamp + "-" + e.getKey().replaceAll("[^A-Za-z0-9_-]", "_") + ext);
            Files.write(out, b);
            sb.append(e.getKey()).append(" -> ").append(out.getFileName()).append(" (").append(b.length).append(" bytes)\n");
        }
        Files.writeString(received.resolve(stamp + ".txt"), sb.toString());
    }

    private static void parseQuery(String raw, Map<String, String> params) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                params.put(pair, "");
            }
        }
    }

    /**
     * Form fields become parameters. A file part, or a long base64 field (the recorded audio
     * arrives that way), becomes an upload, decoded.
     */
    private static void parseBody(String type, byte[] body, Map<String, String> params, Map<String, byte[]> uploads) {
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
            return;
        }
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/") || !bm.find()) {
            uploads.put("body", body);
            return;
        }
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--")) {
                break;
            }
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!nm.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            byte[] raw = value.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                uploads.put(nm.group(1), raw);
            } else if (raw.length > 512 && value.matches("[A-Za-z0-9+/=\\r\\n]+")) {
                uploads.put(nm.group(1), Base64.getMimeDecoder().decode(raw));
                params.put(nm.group(1), "(" + raw.length + " base64 characters)");
            } else {
                params.put(nm.group(1), new String(raw, StandardCharsets.UTF_8));
            }
        }
    }

    private String md5(Path file) throws Exception {
        if (!file.startsWith(media) || !Files.isRegularFile(file)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escape(String value, String ext) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (ext.equals("json")) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            } else if (ext.equals("xml") || ext.equals("html")) {
                sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String contentType(String ext) {
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "xml": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "pls": return "audio/x-scpls";
            case "mp3": return "audio/mpeg";
            case "aac": return "audio/aac";
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            default: return "text/plain; charset=utf-8";
        }
    }

    private static int reply(HttpExchange ex, int status, String type, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        return send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
        return status;
    }

    private static String time() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
    }

    private static void log(HttpExchange ex, int status) {
        System.out.println(time() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (status < 0 ? "client closed" : status));
    }
}
