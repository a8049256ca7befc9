package cn.dorvaza.king.stub;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the account server that UnifiedRepo asks for its status (the real server is not
 * available here). It listens on 127.0.0.1 only and ALWAYS refuses the lease: its status carries
 * no lease, so every game stays locked. If the run gives it a folder, it adds that folder's
 * release.json (the "release" part, handed to AppUpdater.receive) and voice.json (the "voice"
 * texts, handed to VoicePrompts.from) to the status, as they are.
 *
 * Start: java -cp target/classes cn.dorvaza.king.stub.AccountServerStandIn [port] [folder]
 * (port 0 picks a free one; it prints the base URL), or AccountServerStandIn.start(port, folder)
 * from a test. Point the app at it with the system property unified.server=<url> or the
 * preference unified-account/server.
 */
public final class AccountServerStandIn implements AutoCloseable {
    private final HttpServer server;

    private AccountServerStandIn(HttpServer server) { this.server = server; }

    public static AccountServerStandIn start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/status", exchange -> {
            StringBuilder body = new StringBuilder("{\"lease\":null,\"message\":\"账户服务器拒绝授权\"");
            part(body, "release", folder, "release.json");
            part(body, "voice", folder, "voice.json");
            byte[] bytes = body.append('}').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        return new AccountServerStandIn(server);
    }

    private static void part(StringBuilder body, String key, Path folder, String name) throws IOException {
        if (folder == null) return;
        Path file = folder.resolve(name);
        if (Files.isRegularFile(file)) body.append(",\"").append(key).append("\":").append(Files.readString(file).trim());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path folder = args.length > 1 ? Path.of(args[1]) : null;
        System.out.println(start(port, folder).url());
    }
}
