// Stand-in for the app's server, which can't be had here (the JDK's HttpServer, no dependencies):
// GET /calls/{id}/peer-avatar serves {id}.png from the folder it is given (404 where there is none);
// POST /calls/{id}/status records and prints the status posted ({"status":"..."}).
// Run alone: java stubs/callserver/CallServer.java <port> <avatar folder>
package callserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallServer {
    /** Each status posted, as "callId status". */
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CallServer(int port, Path avatars) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/calls/", ex -> {
            String[] p = ex.getRequestURI().getPath().split("/"); // "", "calls", id, what
            byte[] body = new byte[0];
            int code = 404;
            if (p.length == 4 && p[3].equals("peer-avatar") && Files.isRegularFile(avatars.resolve(p[2] + ".png"))) {
                body = Files.readAllBytes(avatars.resolve(p[2] + ".png"));
                code = 200;
            } else if (p.length == 4 && p[3].equals("status") && ex.getRequestMethod().equals("POST")) {
                String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String status = json.replaceAll("(?s).*\"status\"\\s*:\\s*\"([^\"]*)\".*", "$1");
                statuses.add(p[2] + " " + status);
                System.out.println("server: call " + p[2] + " status " + status);
                code = 200;
            }
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("server at " + new CallServer(Integer.parseInt(args[0]), Path.of(args[1])).baseUrl());
    }
}
