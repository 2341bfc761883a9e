// Stand-in for the shop's API server, which can't be had here: a small working replacement that
// stores what is posted to /common_h5/upload_file and serves it back under /files/.
// Start it with:  java stubs/shopapi/ShopApiServer.java [port, default 8080] [folder, default uploads]
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopApiServer {
    private final HttpServer server;
    private final File folder;
    private final AtomicInteger count = new AtomicInteger();

    public ShopApiServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/common_h5/upload_file", this::upload);
        server.createContext("/files/", this::serve);
        server.start();
    }

    /**
     * Where the server answers, e.g. http://localhost:8080.
     */
    public String origin() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Keeps the multipart part "upload_file" and answers {"code":0,"data":"<its url>"}; a request
     * without it gets code 1.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // ISO-8859-1 maps each byte to one char, so the file's bytes come through unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String answer = "{\"code\":1,\"msg\":\"no upload_file part\"}";
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(boundary)) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0 || !part.substring(0, end).contains("name=\"upload_file\"")) {
                    continue;
                }
                String head = part.substring(0, end);
                String name = "file";
                int at = head.indexOf("filename=\"");
                if (at >= 0) {
                    name = new File(URLDecoder.decode(head.substring(at + 10, head.indexOf('"', at + 10)), "UTF-8")).getName();
                }
                name = count.incrementAndGet() + "-" + name;
                byte[] content = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Files.write(new File(folder, name).toPath(), content);
                answer = "{\"code\":0,\"data\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name + "\"}";
                break;
            }
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        System.out.println("shop API stand-in at " + new ShopApiServer(port, folder).origin() + ", files in " + folder);
    }
}
