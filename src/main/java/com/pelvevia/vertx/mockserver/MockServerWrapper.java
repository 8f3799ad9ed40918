package com.pelvevia.vertx.mockserver;

import io.vertx.core.Vertx;
import io.vertx.core.net.ProxyOptions;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import java.util.Objects;

import org.mockserver.integration.ClientAndServer;
import org.mockserver.stop.Stop;

/**
 * a simple wrapper for MockServer which starts a MockServer ClientAndServer object on a free port
 * and publishes that port as a system property
 */
public class MockServerWrapper implements AutoCloseable {

    private ClientAndServer mockServer = null;
    private String testClass = null;
    private int mockServerPort = 0;


    public MockServerWrapper(String testClass) {
        Objects.requireNonNull(testClass, "you must pass a valid test class name");
        this.testClass = testClass;
    }


    /**
     * The name of the system property holding the port allocated to the mock server
     * @return the property name, built from the test class name
     */
    public String getPortPropertyName(){
        return String.format("%s.port", testClass);
    }


    public WebClient getWebClient(Vertx vertx) {
        // The proxy port is read when the client is built, so call start() first or the client
        // points at port 0.
        WebClientOptions options = new WebClientOptions().setProxyOptions(
                new ProxyOptions().setHost("127.0.0.1").setPort(mockServerPort));
        return WebClient.create(vertx, options);
    }


    public void start() {
        mockServer = ClientAndServer.startClientAndServer();
        mockServerPort = mockServer.getPort();
        // Publishes the port under "<testClass>.port", e.g. "com.example.FooTest.port" = "1090",
        // for code that locates the server by property.
        System.setProperty(getPortPropertyName(), String.valueOf(mockServerPort));
    }


    public ClientAndServer get(){
        return this.mockServer;
    }


    public void reset(){
        // Requires start() first; mockServer is null until then.
        mockServer.reset();
    }


    @Override
    public void close() throws Exception {
        Stop.stopQuietly(mockServer);
        // Clears the property so a stale port is not seen by code running after this wrapper
        // closes.
        System.clearProperty(getPortPropertyName());
    }
}
