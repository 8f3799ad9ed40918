package com.pelvevia.vertx.http;

import io.vertx.core.Future;
import io.vertx.core.WorkerExecutor;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Streams the items of a provider as one chunked JSON document,
 * {"itemType":...,"items":[...],"status":"OK"}, without holding the whole list in memory.
 */
public class StreamedHttpResponse {

    private final WorkerExecutor executor;

    public StreamedHttpResponse(WorkerExecutor executor) {
        this.executor = executor;
    }

    /**
     * Runs the provider on the executor and writes each item it hands over as it comes. A provider
     * that throws keeps the items already written and ends the document with "status":"FAIL" and
     * the exception's message as "cause"; the returned future still succeeds.
     */
    public Future<Void> handleGetAllItemsAsync(Consumer<Consumer<JsonObject>> dataProvider,
                                               String itemType,
                                               RoutingContext ctx) {
        HttpServerResponse response = ctx.response()
                .putHeader("content-type", "application/json")
                .setChunked(true);
        return executor.executeBlocking(() -> {
            response.write(String.format("{\"itemType\":%s,\"items\":[", Json.encode(itemType)));
            AtomicBoolean first = new AtomicBoolean(true);
            String status = "\"OK\"";
            try {
                dataProvider.accept(item -> response.write((first.getAndSet(false) ? "" : ",") + item.encode()));
            } catch (RuntimeException e) {
                status = String.format("\"FAIL\",\"cause\":%s", Json.encode(e.getMessage()));
            }
            response.write(String.format("],\"status\":%s}", status));
            response.end();
            return null;
        });
    }
}
