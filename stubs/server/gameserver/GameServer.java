// Stand-in for the game's server (http://demo.example/... and http://push.gamestudio.example/...),
// which is not here. It serves from stubs/server/game-server.json (read again at each request, so
// a run can edit it; the system property game.server.data names another file) and points the
// JVM's http.proxyHost/http.proxyPort at itself, so the app's URLs stay as written.
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class GameServer extends NanoHTTPD {
    private final Set<String> votes = ConcurrentHashMap.newKeySet();

    private GameServer() {
        super("localhost", 0);
    }

    /** Starts the server once per JVM and sends the JVM's plain HTTP through it. */
    public static synchronized void startOnce() throws IOException {
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        GameServer server = new GameServer();
        server.start(SOCKET_READ_TIMEOUT, true);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getListeningPort()));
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
