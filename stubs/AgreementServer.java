// Stand-in for the SDK backend's agreement endpoint (UnionUrl.PRIVATE_RULES), which can't be had here.
// It answers on loopback from one data file per game: stubs/games/<game_id>.json holds that game's
// content object. A known game gets {"ret":1,"content":...}; an unknown one gets {"ret":0}.
// Run from the project's root: java stubs/AgreementServer.java [port]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AgreementServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path games = Paths.get("stubs", "games");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/agreement/privateRules", exchange -> {
            String gameId = parameter(exchange.getRequestURI().getQuery(), "game[game_id]");
            Path file = gameId == null || !gameId.matches("\\w+") ? null : games.resolve(gameId + ".json");
            String answer = file != null && Files.isRegularFile(file)
                    ? "{\"ret\":1,\"content\":" + new String(Files.readAllBytes(file), StandardCharsets.UTF_8) + "}"
                    : "{\"ret\":0,\"msg\":\"unknown game\"}";
            System.out.println("agreement for game " + gameId + ": ret " + (answer.startsWith("{\"ret\":1") ? 1 : 0));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("agreement server on http://127.0.0.1:" + port);
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
