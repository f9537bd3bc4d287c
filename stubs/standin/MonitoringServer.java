// Stand-in for the monitoring server, which can't be had here. It answers, on 127.0.0.1, the
// flow-path API and the check-graph API (GET, and POST for the TSDB interface) from a JSON list of
// flow-path records {testRun, time, tier, instance, ip, btName, calls}; anything else is 404.
// Start: java -cp target/alerttxn.jar standin.MonitoringServer <port> <data file>
// It reads requests from a plain ServerSocket, since the check-graph URL carries a raw '>'.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MonitoringServer {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in monitoring server on 127.0.0.1:" + server.getLocalPort());
        serve(server, read(args[1]));
    }

    /** Serves dataFile on a free port from a background thread; returns the port. */
    public static int start(String dataFile) throws IOException {
        JsonArray records = read(dataFile);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(server, records));
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    static JsonArray read(String dataFile) throws IOException {
        return JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonArray();
    }

    static void serve(ServerSocket server, JsonArray records) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket, records);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void answer(Socket socket, JsonArray records) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) return;
            head.write(b);
        }
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        int length = 0;
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String[] request = lines[0].split(" ");
        String[] target = request[1].split("\\?", 2);
        Map<String, String> query = new HashMap<>();
        for (String pair : target.length > 1 ? target[1].split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String json = null;
        if (request[0].equals("GET") && target[0].equals("/api/flowpath")) {
            json = flowpaths(records, query);
        } else if (request[0].equals("GET") && target[0].equals("/api/checkgraph")) {
            Pattern vector = Pattern.compile(query.get("vector"));
            json = vectors(records, query.get("testRun"), r -> vector.matcher(vectorOf(r)).matches(), "data", "vectorName");
        } else if (request[0].equals("POST") && target[0].equals("/api/checkgraph/tsdb")) {
            JsonObject post = JsonParser.parseString(body).getAsJsonObject();
            String tier = null;
            for (JsonElement tag : post.getAsJsonObject("subject").getAsJsonArray("tags")) {
                if (tag.getAsJsonObject().get("key").getAsString().equals("Tier")) tier = tag.getAsJsonObject().get("value").getAsString();
            }
            String wanted = tier;
            json = vectors(records, post.get("testRun").getAsString(), r -> r.get("tier").getAsString().equals(wanted), "sampleData", "vecName");
        }
        String status = json == null ? "404 Not Found" : "200 OK";
        byte[] out = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().write(out);
    }

    static String flowpaths(JsonArray records, Map<String, String> query) {
        long start = Long.parseLong(query.get("startTime"));
        long end = Long.parseLong(query.get("endTime"));
        JsonArray data = new JsonArray();
        for (JsonElement element : records) {
            JsonObject r = element.getAsJsonObject();
            long time = r.get("time").getAsLong();
            if (r.get("testRun").getAsString().equals(query.get("testRun")) && r.get("btName").getAsString().equals(query.get("btName"))
                    && start <= time && time < end) {
                JsonObject node = new JsonObject();
                node.add("tier", r.get("tier"));
                node.add("ip", r.get("ip"));
                node.add("calls", r.get("calls"));
                data.add(node);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer.toString();
    }

    static String vectorOf(JsonObject r) {
        return r.get("tier").getAsString() + ">" + r.get("instance").getAsString() + ">" + r.get("btName").getAsString();
    }

    static String vectors(JsonArray records, String testRun, java.util.function.Predicate<JsonObject> match, String list, String name) {
        Set<String> vectors = new LinkedHashSet<>();
        for (JsonElement element : records) {
            JsonObject r = element.getAsJsonObject();
            if (r.get("testRun").getAsString().equals(testRun) && match.test(r)) vectors.add(vectorOf(r));
        }
        JsonArray data = new JsonArray();
        for (String vector : vectors) {
            JsonObject item = new JsonObject();
            item.addProperty(name, vector);
            data.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add(list, data);
        return answer.toString();
    }
}
