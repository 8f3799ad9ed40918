/*
 * Runs an HTTP listener on a configured port and serves one GET route that reports status and the
 * current time as JSON. init must run before start because it reads and validates the port that
 * getListenPort later returns. start builds a Router, lets configureRoutes add routes to it, then
 * binds the server and settles the start promise from the listen outcome.
 */
package com.pelvevia.vertx.verticle;

import io.vertx.core.Context;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;

import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerVerticle extends ConfiguredVerticle {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerVerticle.class);
    private static final int DEFAULT_SERVER_PORT = 8085;

    public static final String CONFIG_KEY = "HttpServerVerticle";

    private int serverPort;


    protected int getListenPort () {
        return serverPort;
    }

    protected String getConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected List<String> getVerticlesToDeploy() {
        return null;
    }


    @Override
    public void init(Vertx vertx, Context context) {
        super.init (vertx, context);
        // The port is read under this verticle's config key, and DEFAULT_SERVER_PORT is passed as
        // the fallback.
        serverPort = loadConfigInteger(getConfigKey(), "serverPort", DEFAULT_SERVER_PORT);
        // Zero and negative ports are replaced, so a configured -1 logs a warning and the server
        // listens on 8085.
        if (serverPort <= 0) {
            LOGGER.warn("{} is not a valid listen port, using default value {}", serverPort, DEFAULT_SERVER_PORT);
            serverPort = DEFAULT_SERVER_PORT;
        }
    }

    @Override
    public void start(Promise<Void> startPromise) {
        HttpServer server = vertx.createHttpServer();

        final Router router = Router.router(vertx);
        configureRoutes (router);


        // The start promise completes only after the socket is bound, so deployment waits for the
        // port; the failure message names the port but drops the underlying error.
        server.requestHandler(router)
                .listen(getListenPort())
                .onSuccess(listenedServer -> {
                    LOGGER.info("Started http listener on {}", getListenPort());
                    startPromise.complete();
                })
                .onFailure(error -> {
                    String errorMessage = String.format("Failed to start HTTP listener on %d", getListenPort());
                    LOGGER.error(errorMessage);
                    startPromise.fail(errorMessage);
                });


    }

    public void configureRoutes (Router router) {
        // GET /x answers with a body such as {"status":"ok","now":<epoch millis>}, with the time
        // taken when each request is served.
        router.get("/x")
                .respond(ctx ->
                        ctx.response()
                                .putHeader("content-type", "application/json")
                                .end(new JsonObject().put("status", "ok")
                                        .put ("now", Instant.now().toEpochMilli())
                                        .toString()
                                )
                );
    }
}
