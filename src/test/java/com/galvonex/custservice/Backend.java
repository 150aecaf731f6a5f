package com.galvonex.custservice;

import com.galvonex.backend.BackendServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Has the stand-in backend (stubs/com/galvonex/backend) running on the port the string resources name.
 * Robolectric loads classes once per sandbox, so a server started from another sandbox may already hold the
 * port: then it is used as it is.
 */
public final class Backend {

    private static final String RUNNING = "custservice.backend";
    private static BackendServer server;

    private Backend() {
    }

    /** Starts the server unless one already answers; returns the one started here, or null. */
    public static synchronized BackendServer ensureStarted() throws IOException {
        if (server != null) return server;
        BackendServer s = new BackendServer();
        try {
            s.start(BackendServer.DEFAULT_PORT);
        } catch (BindException e) {
            if (!answers()) throw e;
            return null;
        }
        server = s;
        System.getProperties().put(RUNNING, s);
        return s;
    }

    public static synchronized void stop() {
        if (server != null) server.stop();
        if (System.getProperties().get(RUNNING) == server) System.getProperties().remove(RUNNING);
        server = null;
    }

    /** The one-time code the running server sent to a mobile number, whichever sandbox started it. */
    public static String lastSmsCode(String mobile) throws Exception {
        Object running = System.getProperties().get(RUNNING);
        return (String) running.getClass().getMethod("lastSmsCode", String.class).invoke(running, mobile);
    }

    /** What the running server recorded as uploaded, whichever sandbox started it. */
    @SuppressWarnings("unchecked")
    public static List<String> uploads() {
        Object running = System.getProperties().get(RUNNING);
        try {
            return (List<String>) running.getClass().getMethod("uploads").invoke(running);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + BackendServer.DEFAULT_PORT + "/" + path;
    }

    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url("my/robots.txt")).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("User-agent");
            }
        } catch (IOException e) {
            return false;
        }
    }
}
