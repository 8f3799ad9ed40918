/*
 * Test helpers that find a free local TCP port and build a Vert.x WebClient whose requests go
 * through a proxy on localhost at a given port.
 */
package com.pelvevia.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.net.ProxyOptions;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import java.io.IOException;
import java.net.ServerSocket;

public class TestUtils {

    /**
     * Returns 0 if the socket cannot be opened, because the IOException is only printed and the
     * initial value is kept.
     */
    public static int getFreeListenPort() {
        int port = 0;
        // Release the socket so the port is actually free for the caller
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return port;
    }

    public static WebClient getWebClient(Vertx vertx, int port) {
        WebClientOptions options = new WebClientOptions();
        // The port is used only for the proxy, so each request still names its own target host and
        // port.
        options.setProxyOptions(new ProxyOptions().setHost("127.0.0.1").setPort(port));
        return WebClient.create(vertx, options);
    }
}
