/*
 * STAND-IN for the licence server, which can't be had here. It knows no key, so it refuses every
 * request: HTTP 200 with {"ok":false,"code":…,"error":…}, the code "unknown" to /check and
 * "bad_key" to /activate. Start it with `java stubs/LicenceServer.java 8787` and set Net.base to
 * "http://127.0.0.1:8787/"; tests call start(0) for a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenceServer {
    private LicenceServer() {}

    public static HttpServer start(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            try (InputStream in = x.getRequestBody()) { in.readAllBytes(); }
            boolean check = x.getRequestURI().getPath().endsWith("/check");
            String reply = check
                ? "{\"ok\":false,\"code\":\"unknown\",\"error\":\"Ключ не найден на сервере лицензий.\"}"
                : "{\"ok\":false,\"code\":\"bad_key\",\"error\":\"Сервер лицензий не знает этот ключ.\"}";
            byte[] b = reply.getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws Exception {
        HttpServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8787);
        System.out.println("licence-server stand-in on http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }
}
