/*
 * Starts one MockServer for the whole class, registers a canned JSON reply for GET /x, and checks
 * that a Vert.x WebClient routed through that server as a proxy receives it. The wrapper is
 * started once before all tests and closed once after them. It is reset before each test, so
 * expectations from one test never reach the next.
 */
package com.pelvevia.vertx.mockserver;

import io.reactiverse.junit5.web.TestRequest;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockserver.model.Header;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.model.MediaType;

@ExtendWith(VertxExtension.class)
public class MockServerWrapperTest {
    private static MockServerWrapper mockServerWrapper;


    @BeforeAll
    public static void startMockServer(){
        mockServerWrapper = new MockServerWrapper( MockServerWrapperTest.class.getName() );
        mockServerWrapper.start();
    }


    @AfterAll
    public static void stopMockServer() throws Exception {
        mockServerWrapper.close();
    }



    /**
     * Clears the expectations registered on the shared server, so each test starts with none.
     */
    @BeforeEach
    public void setup(){
        mockServerWrapper.reset();
    }



    @Test
    public void exampleMockServerUsage(Vertx vertx, VertxTestContext testContext){
        mockServerWrapper.get()
                .when(HttpRequest.request().withPath("/x"))
                .respond(HttpResponse.response().withHeaders(new Header(HttpHeaders.CONTENT_TYPE.toString(), MediaType.APPLICATION_JSON.toString())).withBody("{ \"foo\":\"bar\" }"));


        // Must come after start(), which stores the port that the client's proxy points at; every
        // request then goes to the mock server whatever host it names.
        WebClient client = mockServerWrapper.getWebClient(vertx);


        // make an outgoing call (this will be intercepted by mock server)
        // and verify the result
        TestRequest.testRequest(client.get("/x")).expect(
                TestRequest.statusCode(200),
                TestRequest.responseHeader("content-type", "application/json"),
                TestRequest.jsonBodyResponse(new JsonObject().put("foo", "bar"))
        ).send(testContext);
    }
}
