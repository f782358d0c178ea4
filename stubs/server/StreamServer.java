// Stand-in for the LLM server the app streams from: it streams back the words of the request body,
// one write and flush per word, as server-sent events (then "data: [DONE]") or, where the path ends
// in /text, as plain text. An empty body gets status 400. JDK only, bound to 127.0.0.1.
// Run: java stubs/server/StreamServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StreamServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StreamServer::handle);
        server.start();
        System.out.println("streaming on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            boolean text = exchange.getRequestURI().getPath().endsWith("/text");
            exchange.getResponseHeaders().add("Content-Type", text || body.isEmpty() ? "text/plain; charset=utf-8" : "text/event-stream; charset=utf-8");
            if (body.isEmpty()) {
                byte[] error = "request body is empty".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, error.length);
                exchange.getResponseBody().write(error);
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String word : body.split("\\s+")) {
                out.write((text ? word + " " : "data: " + word + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(200);
            }
            if (!text) {
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (InterruptedException | IOException e) {
            // the client cancelled or went away
        }
    }
}
