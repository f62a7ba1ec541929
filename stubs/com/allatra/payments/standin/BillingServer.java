package com.allatra.payments.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the two payment servers the app talks to over HTTP, on loopback. Billing can't be
 * had here, so both refuse every payment:
 * <ul>
 * <li>the app's API host's LINE Pay reservation, GET /main/line/request.jsp?...&amp;orderId=..,
 * answers {"returnCode":"9999","returnMessage":"..."} (anything but "0000" is a refusal);</li>
 * <li>Samsung Points, POST /SamsungAPI/AuthPayment (a form with INVOICENO, BASKET, ...), answers
 * &lt;result&gt;&lt;responseCode&gt;99&lt;/responseCode&gt;...&lt;/result&gt; ("00" would be paid).</li>
 * </ul>
 * Start it in-process with {@link #start(int)} (port 0 picks a free one) or from a shell:
 * {@code java -cp target/classes com.allatra.payments.standin.BillingServer 8089}.
 */
public class BillingServer {
    private final HttpServer server;

    private BillingServer(HttpServer server) {
        this.server = server;
    }

    public static BillingServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/main/line/request.jsp", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            answer(exchange, "application/json; charset=UTF-8", "{\"returnCode\":\"9999\",\"returnMessage\":"
                    + "\"Payment refused: LINE Pay is not available (order " + query.get("orderId") + ")\"}");
        });
        server.createContext("/SamsungAPI/AuthPayment", exchange -> {
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            answer(exchange, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>"
                    + "<responseCode>99</responseCode><invoiceNo>" + form.get("INVOICENO") + "</invoiceNo>"
                    + "<responseMessage>Payment refused: Samsung Points is not available</responseMessage></result>");
        });
        server.start();
        return new BillingServer(server);
    }

    /**
     * The server's address, e.g. http://127.0.0.1:8089 (an API host, or the Samsung Points address
     * with /SamsungAPI/AuthPayment added).
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        BillingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Billing stand-in (answers unpaid) on " + server.url());
    }
}
