/*
 * Stand-in for the strategy server (an ad service, not rebuilt here). A POST is answered with
 * DIR/<placement_id>.hb.json when hb_params was sent and that file exists, else with
 * DIR/<placement_id>.json, else 404; ${host} in what it serves becomes its own localhost:PORT.
 * Any other request, such as a lose notice, is printed and answered 200.
 * Run: java stubs/server/com/velrilio/server/StrategyServer.java PORT DIR
 */
package com.velrilio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrategyServer {
    /** The notices received, as "METHOD URI". */
    public final List<String> notices = new CopyOnWriteArrayList<>();
    public final HttpServer http;
    private final Path dir;

    public StrategyServer(int port, Path dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new StrategyServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("strategy server on localhost:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher placement = Pattern.compile("placement_id=([^&]*)").matcher(form);
            String name = placement.find() ? URLDecoder.decode(placement.group(1), StandardCharsets.UTF_8) : "";
            Path file = dir.resolve(name + ".hb.json");
            if (!form.contains("hb_params=") || !Files.exists(file)) {
                file = dir.resolve(name + ".json");
            }
            if (Files.exists(file)) {
                body = Files.readString(file).replace("${host}", "localhost:" + http.getAddress().getPort()).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = ("no placement " + name).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            String notice = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            System.out.println(notice);
            notices.add(notice);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
