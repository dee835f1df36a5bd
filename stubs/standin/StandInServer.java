// Replacement for two outside servers, on loopback: the school API (POST /school/login with form
// fields student_id and student_passcode, GET /school?student_uuid=..., both checking the
// Authorization header) answered from stubs/school-api.json, and the Vimeo API's video look-up
// (GET /videos/{id}) answered from stubs/vimeo-videos.json, where {base} in a link stands for this
// server (the media files themselves are not served). start() sets the settings
// tesdopi.schoolApiUrl and tesdopi.vimeoUrl to it; main() runs it on its own.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    private static String baseUrl;

    /** The school API base URL that getSchoolApiUrl hands out. */
    public static String schoolApiUrl() {
        return System.getProperty("tesdopi.schoolApiUrl", "http://127.0.0.1:" + DEFAULT_PORT + "/school");
    }

    /** The key that getSchoolApiUrl hands out and the school API checks. */
    public static String schoolApiAuth() {
        return System.getProperty("tesdopi.schoolApiAuth", "standin-school-api-key");
    }

    /** Starts the server once (port from tesdopi.serverPort, 0 = any free one); returns its base URL. */
    public static synchronized String start() throws IOException {
        if (baseUrl != null) return baseUrl;
        int port = Integer.parseInt(System.getProperty("tesdopi.serverPort", "0"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/school", StandInServer::school);
        server.createContext("/videos/", StandInServer::video);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("tesdopi.schoolApiUrl", baseUrl + "/school");
        System.setProperty("tesdopi.vimeoUrl", baseUrl + "/");
        return baseUrl;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("tesdopi.serverPort", System.getProperty("tesdopi.serverPort", String.valueOf(DEFAULT_PORT)));
        System.out.println("Stand-in school API and Vimeo look-up at " + start());
    }

    private static void school(HttpExchange exchange) throws IOException {
        if (!schoolApiAuth().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"code\":401,\"description\":\"Unauthorized\"}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        boolean login = exchange.getRequestURI().getPath().equals("/school/login");
        if (login && exchange.getRequestMethod().equals("POST")) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        } else if (login || !exchange.getRequestMethod().equals("GET")) {
            reply(exchange, 404, "{\"code\":404,\"description\":\"Not found\"}");
            return;
        }
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        for (JsonElement element : read("tesdopi.schoolApiData", "stubs/school-api.json").getAsJsonArray("students")) {
            JsonObject student = element.getAsJsonObject();
            JsonObject data = student.getAsJsonObject("data");
            boolean match = login
                    ? student.get("student_id").getAsString().equals(form.get("student_id"))
                            && student.get("student_passcode").getAsString().equals(form.get("student_passcode"))
                    : data.get("uuid").getAsString().equals(form.get("student_uuid"));
            if (match) {
                reply(exchange, 200, "{\"code\":200,\"description\":\"Success\",\"data\":" + data + "}");
                return;
            }
        }
        // The app reads a refusal from the body's code, so it comes with HTTP 200 like a found one.
        reply(exchange, 200, "{\"code\":404,\"description\":\"Student not found\"}");
    }

    private static void video(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/videos/".length());
        JsonElement video = read("tesdopi.vimeoData", "stubs/vimeo-videos.json").get(id);
        if (video == null) reply(exchange, 404, "{\"error\":\"The requested video couldn't be found.\"}");
        else reply(exchange, 200, video.toString().replace("{base}", baseUrl));
    }

    private static JsonObject read(String setting, String defaultPath) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty(setting, defaultPath))), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
