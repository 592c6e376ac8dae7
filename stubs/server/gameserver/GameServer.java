// Stand-in for the game's server (http://demo.example/... and https://push.gamestudio.example/...),
// which is not here. It serves from stubs/server/game-server.json (read again at each request, so
// a run can edit it; the system property game.server.data names another file) and points the
// JVM's http.proxyHost/http.proxyPort at itself, so the app's URLs stay as written. HTTPS comes
// through https.proxyHost/https.proxyPort to a small tunnel that ends TLS with a certificate that
// keytool makes for push.gamestudio.example (target/game-server-tls.p12, trusted by this JVM only)
// and hands the plain request on to the server.
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import fi.iki.elonen.NanoHTTPD;

public class GameServer extends NanoHTTPD {
    private final Set<String> votes = ConcurrentHashMap.newKeySet();

    private GameServer() {
        super("localhost", 0);
    }

    /** Starts the server once per JVM and sends the JVM's HTTP, and HTTPS through the tunnel, to it. */
    public static synchronized void startOnce() throws IOException {
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        GameServer server = new GameServer();
        server.start(SOCKET_READ_TIMEOUT, true);
        SSLContext tls = tlsContext();
        ServerSocket tunnelPort = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnelPort.accept();
                    Thread connection = new Thread(() -> tunnel(client, tls, server.getListeningPort()));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(tunnelPort.getLocalPort()));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
    }

    private static SSLContext tlsContext() throws IOException {
        char[] password = "stand-in".toCharArray();
        File file = new File("target/game-server-tls.p12");
        try {
            if (!file.exists()) {
                new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", file.getPath(), "-storepass", new String(password), "-alias", "game-server",
                        "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=push.gamestudio.example",
                        "-ext", "san=dns:push.gamestudio.example").inheritIO().start().waitFor();
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Answers the client's CONNECT, ends its TLS and pipes the plain bytes to and from the server. */
    private static void tunnel(Socket client, SSLContext tls, int serverPort) {
        try (client; Socket plain = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
            InputStream request = client.getInputStream();
            for (int endOfLines = 0; endOfLines < 4; ) {
                int b = request.read();
                if (b < 0) {
                    return;
                }
                endOfLines = b == '\r' || b == '\n' ? endOfLines + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Socket secure = tls.getSocketFactory().createSocket(client, null, true);
            Thread up = new Thread(() -> {
                try {
                    secure.getInputStream().transferTo(plain.getOutputStream());
                    plain.shutdownOutput();
                } catch (IOException ignored) {
                    // the client went away
                }
            });
            up.setDaemon(true);
            up.start();
            plain.getInputStream().transferTo(secure.getOutputStream());
            secure.close();
            up.join();
        } catch (IOException | InterruptedException ignored) {
            // the client or the server went away
        }
    }

    private static JsonObject data() throws IOException {
        String path = System.getProperty("game.server.data", "stubs/server/game-server.json");
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Response json(Response.Status status, JsonObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }

    private static JsonObject answer(String status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("message", message);
        return body;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
            Map<String, String> params = session.getParms();
            String token = params.get("token");
            JsonObject data = data();
            JsonObject body = new JsonObject();
            switch (URI.create(session.getUri()).getPath()) {
                case "/api/a/GET/mobile/CharacterDemo":
                    body.addProperty("status", "success");
                    body.add("data", data.get("areas"));
                    return json(Response.Status.OK, body);
                case "/api/a/GET/mobile/ProductDemo":
                    body.add("data", data.get("products"));
                    return json(Response.Status.OK, body);
                case "/api/a/GET/mobile/CoinDemo":
                    if (token == null || token.isEmpty()) {
                        return json(Response.Status.UNAUTHORIZED, answer("fail", "token required"));
                    }
                    JsonElement coin = data.getAsJsonObject("coins").get(String.valueOf(params.get("uid")));
                    body.addProperty("coin", coin == null ? 0 : coin.getAsLong());
                    return json(Response.Status.OK, body);
                case "/api/a/GET/mobile/CheckVoteDemo":
                    return json(Response.Status.OK, answer("success", hasVoted(data, token) ? "VOTED!" : "NOT VOTED"));
                case "/api/a/POST/mobile/VoteDemo":
                    if (hasVoted(data, token)) {
                        return json(Response.Status.OK, answer("fail", "You have already voted"));
                    }
                    votes.add(token);
                    return json(Response.Status.OK, answer("success", "VOTED!"));
                case "/member.ashx":
                    boolean ok = !params.getOrDefault("uid", "").isEmpty() && !params.getOrDefault("cid", "").isEmpty();
                    body.addProperty("ok", ok ? 1 : 0);
                    body.addProperty("msg", ok ? "registered " + params.get("cid") : "uid and cid required");
                    body.addProperty("tags", params.get("tag"));
                    return json(Response.Status.OK, body);
                default:
                    return json(Response.Status.NOT_FOUND, answer("fail", "not found"));
            }
        } catch (Exception e) {
            return json(Response.Status.INTERNAL_ERROR, answer("fail", e.toString()));
        }
    }

    private boolean hasVoted(JsonObject data, String token) {
        JsonArray voted = data.getAsJsonArray("voted");
        for (JsonElement t : voted) {
            if (t.getAsString().equals(token)) {
                return true;
            }
        }
        return votes.contains(token);
    }
}
