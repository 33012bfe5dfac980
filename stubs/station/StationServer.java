/*
 * Stand-in for the station's servers (apps.station.example and its kin), which can't be had here.
 * An HTTPS server on this machine: /live/channel.php answers the channel record (JSON, addr) for
 * the asked type from the table it is given, and /stream/tone.wav serves a PCM WAV tone made when
 * asked. stubs/hosts points the station's names here and stubs/station-keystore.sh makes its
 * certificate.
 *
 * By itself: java -cp target/classes station.StationServer G=https://apps.station.example/stream/tone.wav
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StationServer {

    private static final String KEY_STORE = "target/station.p12";
    private static final char[] PASSWORD = "station".toCharArray();
    private static final int SAMPLE_RATE = 8000;

    private final HttpsServer server;
    private final Map<String, String> channels;

    /** Serves on this machine's port; channels maps a channel type to its stream's address. */
    public StationServer(int port, Map<String, String> channels) throws Exception {
        this.channels = channels;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/live/channel.php", this::channel);
        server.createContext("/stream/tone.wav", this::tone);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void channel(HttpExchange exchange) throws IOException {
        String addr = channels.getOrDefault(query(exchange).get("type"), "");
        String json = "{\"addr\":\"" + addr.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Two seconds of a 440 Hz sine, 16-bit mono PCM in a WAV file. */
    private void tone(HttpExchange exchange) throws IOException {
        int samples = SAMPLE_RATE * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000));
        }
        send(exchange, "audio/wav", wav.array());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: TYPE=ADDRESS pairs, the channel table. Serves on port 443 until stopped. */
    public static void main(String[] args) throws Exception {
        Map<String, String> channels = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            channels.put(kv[0], kv[1]);
        }
        new StationServer(443, channels);
    }
}
