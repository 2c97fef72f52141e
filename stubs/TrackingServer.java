// Stand-in for the SynoTec server that receives the boats' positions, which can't be had here.
// Run: java stubs/TrackingServer.java PORT — listens on 127.0.0.1, answers each POST to
// /api/tracking/location and prints the position that it received.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TrackingServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/tracking/location", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("TrackingServer listening on http://127.0.0.1:" + port);
    }
}
