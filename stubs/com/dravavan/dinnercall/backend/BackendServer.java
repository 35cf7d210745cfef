/*
 * Stand-in for DinnerCall's REST backend: a small working replacement of the app's server, run on this
 * machine (JDK's com.sun.net.httpserver) at the addresses the app's settings name (string resources base_url
 * and token_url). It keeps its state in memory and answers what it does not serve with 404.
 */
package com.dravavan.dinnercall.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend replacement: routes "METHOD path" to a handler; paths are relative to the base URL,
 * and the OAuth token URL is routed as "POST token".
 */
public class BackendServer {

    /** A request as the handlers see it: query and form fields merged into params. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }

    /** A reply: status, content type and body. */
    public static class Reply {
        public final int code;
        public final String contentType;
        public final byte[] body;

        public Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int code, String json) {
            return new Reply(code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers one kind of request. */
    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private final HttpServer server;
    private final String apiPath;
    private final String tokenPath;
    private final Map<String, Route> routes = new HashMap<String, Route>();

    /**
     * @param baseURL  the app's base URL (ends with "/"); its host and port are where the server listens
     * @param tokenURL the app's OAuth token URL, on the same host and port
     */
    public BackendServer(String baseURL, String tokenURL) throws IOException {
        URI base = URI.create(baseURL);
        apiPath = base.getPath();
        tokenPath = URI.create(tokenURL).getPath();
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    /** Adds or replaces the handler of a request, e.g. route("GET", "dinners", ...). */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /**
     * Answers a request as the handler of another path does, for a part that shows what another part holds.
     *
     * @return the reply, or null when nothing serves that path
     */
    Reply answer(String method, String path, Request request) throws Exception {
        Route route = routes.get(method + " " + path);
        return route == null ? null : route.handle(request);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(tokenPath)) {
            path = "token";
        } else if (path.startsWith(apiPath)) {
            path = path.substring(apiPath.length());
        }
        Request request = new Request(exchange.getRequestMethod(), path);
        for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        parseFields(exchange.getRequestURI().getRawQuery(), request.params);
        request.body = readAll(exchange.getRequestBody());
        String contentType = request.headers.get("content-type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseFields(new String(request.body, StandardCharsets.UTF_8), request.params);
        }

        Reply reply;
        Route route = routes.get(request.method + " " + path);
        try {
            reply = route == null ? Reply.json(404, "{\"message\":\"Not found\"}") : route.handle(request);
        } catch (Exception e) {
            reply = Reply.json(500, "{\"message\":\"Server error\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
    }

    private static void parseFields(String fields, Map<String, String> into) throws IOException {
        if (fields == null || fields.isEmpty()) {
            return;
        }
        for (String field : fields.split("&")) {
            int equals = field.indexOf('=');
            String name = equals < 0 ? field : field.substring(0, equals);
            String value = equals < 0 ? "" : field.substring(equals + 1);
            into.put(decode(name), decode(value));
        }
    }

    /** The app sends most query values unencoded, so a value that is not valid encoding is kept as sent. */
    private static String decode(String text) throws IOException {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
