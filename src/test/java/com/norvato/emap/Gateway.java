package com.norvato.emap;

import com.norvato.gateway.MapGatewayServer;

import java.io.IOException;

/** Starts the map-gateway stand-in once and points the JVM's HTTP proxy at it, so the library's hosts reach it. */
public final class Gateway {
    private static MapGatewayServer server;

    public static synchronized void ensureStarted() throws IOException {
        if (server == null) {
            server = new MapGatewayServer();
            server.start(MapGatewayServer.DEFAULT_PORT);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(MapGatewayServer.DEFAULT_PORT));
    }

    private Gateway() {
    }
}
