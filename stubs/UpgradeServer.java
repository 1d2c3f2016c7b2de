// Stand-in for the upgrade server, which can't be had here; it runs on its own, outside the app:
//   java stubs/UpgradeServer.java PORT SWITCHES_FILE
// It answers GET /video/app/other/appupgrade/ with the JSON of SWITCHES_FILE (allow_upgrade_dialog, allow_jump_xigua),
// read anew for each request, and prints each request's query (os and version).
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpgradeServer {
    public static void main(String[] args) throws Exception {
        Path switches = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/video/app/other/appupgrade/", exchange -> {
            System.out.println(exchange.getRequestURI().getQuery());
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] body = Files.readAllBytes(switches);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }
}
