/*
 * Serves the getAllAnimals operation of an OpenAPI router with a fixed two-item JSON list,
 * streamed through StreamedHttpResponse. configureOpenApiRoutes registers both the success handler
 * and the failure handler on that operation, then logs the builder's operations. If the streamed
 * response fails, the failure goes to routingContext.fail, which routes the request to the failure
 * handler; that handler answers 500 with a JSON error body.
 */
package com.pelvevia.vertx.example;

import com.pelvevia.vertx.http.StreamedHttpResponse;
import com.pelvevia.vertx.verticle.SwaggerHttpServerVerticle;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.openapi.RouterBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenApiVerticle extends SwaggerHttpServerVerticle {

    private static final Logger LOGGER = LoggerFactory.getLogger(OpenApiVerticle.class);
    private static final String GET_ALL_ANIMALS_OPERATION_NAME = "getAllAnimals";
    private static final String CONFIG_BLOCK_KEY = "OpenApiVerticle";

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public String getConfigKey() {
        return CONFIG_BLOCK_KEY;
    }


    @Override
    public void configureOpenApiRoutes(final RouterBuilder routerBuilder) {
        // A single shared worker executor, named after the config key, is created per
        // configureOpenApiRoutes call and reused by every request to this route.
        StreamedHttpResponse streamedResponse = new StreamedHttpResponse(vertx.createSharedWorkerExecutor(CONFIG_BLOCK_KEY));
        routerBuilder.operation(GET_ALL_ANIMALS_OPERATION_NAME)
                .handler(routingContext -> {
                    LOGGER.info("Request received for endpoint {}", routingContext.normalizedPath());
                    // The lambda receives a consumer and feeds it each object of a freshly built
                    // array. The "animal" label and the routing context go to the streaming
                    // helper, and a failed result fails the request.
                    streamedResponse.handleGetAllItemsAsync(items -> getResponseBody().stream().map(JsonObject.class::cast).forEach(items),
                            "animal", routingContext).onFailure(routingContext::fail);
                }).failureHandler(routingContext -> {
                    LOGGER.error("Failure handling request for endpoint {}", routingContext.normalizedPath());
                    routingContext
                            .response()
                            .setStatusCode(HttpResponseStatus.INTERNAL_SERVER_ERROR.code())
                            .putHeader(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON)
                            .end(Json.encodePrettily(getErrorResponseBody()));
                });
        // Logs the path and method of every operation the builder holds, not only the one
        // configured here.
        routerBuilder.operations().forEach(operation
                -> LOGGER.info("Added API route: {} {}", operation.getOpenAPIPath(), operation.getHttpMethod()));
    }

    /**
     * Builds a new two-element array on each call, so no request shares mutable JSON with another.
     */
    private JsonArray getResponseBody() {
        JsonObject meerkat = new JsonObject().put("name", "Billy")
                .put("species", "Meerkat");
        JsonObject gopher = new JsonObject().put("name", "Lisa")
                .put("species", "Gopher");
        return new JsonArray().add(meerkat).add(gopher);
    }

    private JsonObject getErrorResponseBody() {
        return new JsonObject().put("code", HttpResponseStatus.INTERNAL_SERVER_ERROR.code())
                .put("message", "Internal Server Error");
    }


}
