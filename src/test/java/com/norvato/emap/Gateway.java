package com.norvato.emap;

import com.norvato.gateway.MapGatewayServer;

import java.io.IOException;

/**
 * Starts the map-gateway stand-in once per JVM (a system property marks it, as each Robolectric sandbox loads this
 * class anew) and points the JVM's HTTP proxy at it, so the library's hosts reach it.
 */
public final class Gateway {
    public static synchronized void ensureStarted() throws IOException {
        if (System.getProperty("emap.gateway.port") == null) {
            new MapGatewayServer().start(MapGatewayServer.DEFAULT_PORT);
            System.setProperty("emap.gateway.port", String.valueOf(MapGatewayServer.DEFAULT_PORT));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(MapGatewayServer.DEFAULT_PORT));
    }

    private Gateway() {
    }
}
