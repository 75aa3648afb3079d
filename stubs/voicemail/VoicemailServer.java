// Stand-in for the voicemail server, which can't be had here: on POST /api/voicemail/pairs with
// {"number": ...} it makes a new pair for that number, with fresh random tokens, and answers its
// links and expiry times. Start: java stubs/voicemail/VoicemailServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoicemailServer {
    private static final Pattern NUMBER = Pattern.compile("\"number\"\\s*:\\s*\"([^\"]+)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("voicemail server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1 at port, or at a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/voicemail/pairs", VoicemailServer::pair);
        server.start();
        return server;
    }

    private static void pair(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher number = NUMBER.matcher(body);
        if (!number.find()) {
            answer(exchange, 400, "{\"error\":\"number is required\"}");
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String callerToken = token();
        String pickupToken = token();
        Instant now = Instant.now();
        answer(exchange, 200, "{\"callerUrl\":\"" + base + "/v/" + callerToken + "\","
            + "\"pickupUrl\":\"" + base + "/p/" + pickupToken + "\","
            + "\"pickupToken\":\"" + pickupToken + "\","
            + "\"expiresAt\":\"" + now.plus(Duration.ofDays(7)) + "\","
            + "\"callerExpiresAt\":\"" + now.plus(Duration.ofDays(1)) + "\"}");
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
