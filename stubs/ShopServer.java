// Stand-in for the shop's PC server, which this repo does not hold. It serves what the tablet app calls:
// GET /shop_order/table_order.php, the order page (a plain HTML page), and POST /shop_order/api/table_api.php
// with JSON {"action":"login","shop_id":..,"shop_pw":..}, answered {"success":true} when shop_pw is the
// shop's password or the master password in stubs/shop_passwords.properties, {"success":false} otherwise.
// Start from the project's root: java stubs/ShopServer.java [port]   (default 18080, loopback only; 0 takes a
// free port). It prints "listening on port N" once it serves.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
    private static final Properties passwords = new Properties();

    public static void main(String[] args) throws IOException {
        try (Reader in = Files.newBufferedReader(Path.of("stubs", "shop_passwords.properties"))) {
            passwords.load(in);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/shop_order/table_order.php", exchange -> send(exchange, "text/html",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Table order</title></head>"
                        + "<body><h1>Table order</h1></body></html>"));
        server.createContext("/shop_order/api/table_api.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, "application/json", "{\"success\":" + login(body) + "}");
        });
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }

    private static boolean login(String body) {
        String stored = passwords.getProperty(String.valueOf(field(body, "shop_id")));
        String password = field(body, "shop_pw");
        return "login".equals(field(body, "action")) && stored != null && password != null
                && (password.equals(stored) || password.equals(passwords.getProperty("master")));
    }

    // A string member of the request's JSON object, its escapes undone; null when it has none.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'u' -> { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
