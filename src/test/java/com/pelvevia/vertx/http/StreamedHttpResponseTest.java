/*
 * Tests StreamedHttpResponse.handleGetAllItemsAsync against mocked Vert.x web objects. A producer
 * pushes JsonObjects into a consumer, the handler writes string chunks to the response, and the
 * test joins every captured write into one JSON document. The first test expects status OK, the
 * given itemType and all 1000 items. The second has the producer throw after two items and expects
 * status FAIL with the exception message as cause. In both tests the returned future is expected
 * to succeed and end() to be called exactly once.
 */
package com.pelvevia.vertx.http;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

@ExtendWith(VertxExtension.class)
public class StreamedHttpResponseTest {
    
    @Test
    public void TestHandleGetAllItemsAsync(Vertx vertx, VertxTestContext testContext) throws Exception {
        ArgumentCaptor<String> stringCaptor = ArgumentCaptor.forClass(String.class);
        
        final StreamedHttpResponse target = new StreamedHttpResponse(
                vertx.createSharedWorkerExecutor("testhandlegetallitemsasync"));
        
        final RoutingContext mockRoutingContext = Mockito.mock(RoutingContext.class);
        final HttpServerResponse mockResponse = Mockito.mock(HttpServerResponse.class);
        
        // putHeader and setChunked are stubbed to return the mock itself, so fluent call chains on
        // the response keep working. Unstubbed, Mockito would return null for them.
        Mockito.when(mockRoutingContext.response()).thenReturn(mockResponse);
        Mockito.when(mockResponse.putHeader(Mockito.anyString(), Mockito.anyString())).thenReturn(mockResponse);
        Mockito.when(mockResponse.setChunked(Mockito.anyBoolean())).thenReturn(mockResponse);
        
        // verify fails the context if the call throws, the future's outcome completes or fails it,
        // and awaitCompletion waits up to 20 seconds for either.
        testContext.verify(() -> {
            target.handleGetAllItemsAsync(
                    makeDataProvider(1000),
                    "testObject", mockRoutingContext)
                    .onSuccess(result -> testContext.completeNow())
                    .onFailure(result -> testContext.failNow(result));
        }).awaitCompletion(20, TimeUnit.SECONDS);

        // The response checks run only when the context has completed within that wait.
        if (testContext.completed()) {
            // now check streams
            Mockito.verify(mockResponse).end();
            // With atLeastOnce, the captor records every chunk in call order, so joining them
            // rebuilds the full body.
            Mockito.verify(mockResponse, Mockito.atLeastOnce()).write(stringCaptor.capture());
            
            String responseDoc = String.join("", stringCaptor.getAllValues());
            
            JsonObject responseJson = new JsonObject(responseDoc);
            Assertions.assertEquals("testObject", responseJson.getString("itemType"));
            Assertions.assertEquals("OK", responseJson.getString("status"));
            Assertions.assertEquals(1000, responseJson.getJsonArray("items").size());
        }
    }
    
    @Test
    public void TestHandleGetAllItemsAsyncWithProducerFailure(Vertx vertx, VertxTestContext testContext) throws Exception {
        ArgumentCaptor<String> stringCaptor = ArgumentCaptor.forClass(String.class);
        
        final StreamedHttpResponse target = new StreamedHttpResponse(
                vertx.createSharedWorkerExecutor("testhandlegetallitemsasync"));
        
        final RoutingContext mockRoutingContext = Mockito.mock(RoutingContext.class);
        final HttpServerResponse mockResponse = Mockito.mock(HttpServerResponse.class);
        
        Mockito.when(mockRoutingContext.response()).thenReturn(mockResponse);
        Mockito.when(mockResponse.putHeader(Mockito.anyString(), Mockito.anyString())).thenReturn(mockResponse);
        Mockito.when(mockResponse.setChunked(Mockito.anyBoolean())).thenReturn(mockResponse);

        // The embedded quotes check that the cause survives JSON escaping and is read back
        // unchanged.
        final String failureMsg = "This is a nasty exception with \"quotes\" in it";        
        testContext.verify(() -> {
            // A producer failure is still expected to complete the future successfully, with the
            // failure reported inside the response body.
            target.handleGetAllItemsAsync(
                    makeFailingProvider(failureMsg),
                    "testObject", mockRoutingContext)
                    .onSuccess(result -> testContext.completeNow())
                    .onFailure(result -> testContext.failNow(result));
        }).awaitCompletion(20, TimeUnit.SECONDS);

        if (testContext.completed()) {
            // now check streams
            Mockito.verify(mockResponse).end();
            Mockito.verify(mockResponse, Mockito.atLeastOnce()).write(stringCaptor.capture());
            
            String responseDoc = String.join("", stringCaptor.getAllValues());
            JsonObject responseJson = new JsonObject(responseDoc);
            Assertions.assertEquals("FAIL", responseJson.getString("status"));
            Assertions.assertTrue(responseJson.containsKey("cause"));
            Assertions.assertEquals(failureMsg, responseJson.getString("cause"));

        }
    }
    

    /**
     * Builds a producer that synchronously hands numItems objects, named object-0 to
     * object-(numItems-1), to whatever consumer it is given. For 1000 items this yields 1000
     * entries in items.
     */
    private Consumer<Consumer<JsonObject>> makeDataProvider(int numItems) {
        return (Consumer<JsonObject> consumer) -> {
            for (int i = 0; i < numItems; i++) {
                JsonObject obj = new JsonObject()
                        .put("name", String.format("object-%d", i));
                consumer.accept(obj);
            }
        };
    }

    /**
     * Hands two objects to the consumer and then throws, so the failure arrives after streaming
     * has already begun.
     */
    private Consumer<Consumer<JsonObject>> makeFailingProvider(String message) {
        return (Consumer<JsonObject> consumer) -> {
            for (int i = 0; i < 2; i++) {
                JsonObject obj = new JsonObject()
                        .put("name", String.format("object-%d", i));
                consumer.accept(obj);
            }
            
            throw new RuntimeException(message);
        };
    }
}
