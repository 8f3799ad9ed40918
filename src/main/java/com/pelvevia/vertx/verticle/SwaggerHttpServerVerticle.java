/*
 * Starts an HTTP server whose routes are generated from an OpenAPI spec file named by the
 * apiFilePath config entry. start delegates to startHttpServer, which loads the spec
 * asynchronously, lets the subclass register operation handlers through configureOpenApiRoutes,
 * and builds the router. It then appends the parent's /x route and a catch-all JSON 404 before
 * listening on the port validated in init. A failure in either the spec load or the bind reaches
 * the start promise with a descriptive message.
 */
package com.pelvevia.vertx.verticle;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.openapi.RouterBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwaggerHttpServerVerticle extends HttpServerVerticle {

  private static final Logger LOGGER = LoggerFactory.getLogger(SwaggerHttpServerVerticle.class);

  private static final String API_FILE_PATH_KEY = "apiFilePath";

  @Override
  public void start(Promise<Void> startPromise) {
    startHttpServer()
        .onSuccess(result -> startPromise.complete())
        .onFailure(error -> startPromise.fail(
            String.format("Failed to start HTTP server. Error: %s",
                error.getMessage())));
  }

  private Future<Void> startHttpServer() {
    LOGGER.info("Starting HTTP server");
    Promise<Void> startHttpServerPromise = Promise.promise();

    // The spec path is read under the same config key as the port, with null as the fallback.
    String apiFilePath = loadConfigString(getConfigKey(), API_FILE_PATH_KEY, null);

    // Loading the spec is asynchronous, so routing and binding happen only inside the success
    // callback.
    RouterBuilder.create(vertx, apiFilePath).onSuccess(routerBuilder -> {
      LOGGER.info("Loaded Api from {}", apiFilePath);
      final Router router = configureRoutes(routerBuilder);
      createHttpServer(router, startHttpServerPromise);
    }).onFailure(error -> startHttpServerPromise.fail(String.format(
        "Failed to load API specification from %s. Error: %s", apiFilePath,
        error.getMessage())));
    // The future is returned at once and is settled later, either by createHttpServer or by the
    // spec-load failure branch.
    return startHttpServerPromise.future();
  }


  private void createHttpServer(Router router,
      Promise<Void> startHttpServerPromise) {
    HttpServer server = vertx.createHttpServer(
        new HttpServerOptions().setPort(getListenPort()));

    server.requestHandler(router).listen()
        .onSuccess(listenedServer -> {
          LOGGER.info("Started HTTP listener on {}", getListenPort());
          startHttpServerPromise.complete();
        })
        .onFailure(error -> {
          String errorMessage = String.format(
              "Failed to start HTTP listener on %d", getListenPort());
          LOGGER.error(errorMessage);
          startHttpServerPromise.fail(errorMessage);
        });

  }

  /**
   * Order matters: operation handlers must be attached to the builder before createRouter, and the
   * base routes come afterwards so that they rank behind the spec routes.
   */
  private Router configureRoutes(RouterBuilder routerBuilder) {
    // Configure routes defined in the OpenApi spec file first
    configureOpenApiRoutes(routerBuilder);

    // Build the router from the added routes
    final Router router = routerBuilder.createRouter();

    // Now configure the rest
    configureBaseRoutes(router);
    return router;
  }

  private void configureBaseRoutes(Router router) {
    // Reuses the parent's /x status route on the generated router.
    super.configureRoutes(router);

    //Default routes for unknown routes can be configured here
    router.route().handler(routingContext -> this.handleRouteNotFound(routingContext));

  }

  /**
   * Implementations attach handlers to the spec's operations; this runs before the router is
   * created.
   */
  public abstract void configureOpenApiRoutes(RouterBuilder routerBuilder);

  /**
   * Every unmatched path gets status 404 and a pretty-printed body of {"code":404,"message":"Not
   * found"}.
   */
  private void handleRouteNotFound(RoutingContext routingContext){
    LOGGER.error("Route Handler not found for {}", routingContext.normalizedPath());

    JsonObject errorResponse = new JsonObject()
        .put("code", HttpResponseStatus.NOT_FOUND.code())
        .put("message", "Not found");

    routingContext.response().putHeader(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON)
        .setStatusCode(HttpResponseStatus.NOT_FOUND.code())
        .end(Json.encodePrettily(errorResponse));

  }
}
