// Stand-in for the SelneMex ad server (not rebuilt): serves ad pages on loopback; see the class comment.
package com.selnemex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SelneMex ad server, which is not rebuilt: a loopback HTTP server answering the
 * banners' GET /ads/inapp.php?zoneId=... with an ad page for each zone given an ad, 404 otherwise.
 * The page reports through the banner's JsBridge ("SelneMex") that it has an ad.
 * Point the banners at it with System.setProperty("selnemex.url", standIn.url()).
 */
public final class AdPageStandIn {

    private final HttpServer server;
    private final Map<String, String> ads = new ConcurrentHashMap<String, String>();

    public AdPageStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ads/inapp.php", this::answer);
        server.start();
    }

    /** Gives the zone an ad showing this text. */
    public void putAd(String zoneId, String text) {
        ads.put(zoneId, text);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/inapp.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String zoneId = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("zoneId=")) {
                zoneId = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        String text = ads.get(zoneId);
        if (text == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] page = ("<html><body><a href=\"#\" onclick=\"SelneMex.onClicked()\">" + text + "</a>"
                    + "<script>SelneMex.setHasAds(true);</script></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        }
        exchange.close();
    }
}
