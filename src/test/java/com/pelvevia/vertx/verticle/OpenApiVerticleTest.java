/*
 * Deploys the example OpenApiVerticle and checks its HTTP answers with a WebClient and TestRequest
 * expectations. Its port and API file path come from system properties set once before all tests.
 * One test swaps in a missing file to check the start failure message. The last test deploys
 * HttpServerVerticle instead, configured through DeploymentOptions rather than properties, and
 * checks its status reply.
 */
package com.pelvevia.vertx.verticle;

import com.pelvevia.vertx.TestUtils;
import com.pelvevia.vertx.example.OpenApiVerticle;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.reactiverse.junit5.web.TestRequest;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;
import io.vertx.junit5.VertxExtension;
import io.vertx.junit5.VertxTestContext;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(VertxExtension.class)
public class OpenApiVerticleTest {

    /**
     * Chosen once when the class loads and shared by every OpenApiVerticle test, since the
     * property built from it is written only in setUp.
     */
    private static final int LISTEN_PORT = TestUtils.getFreeListenPort();


    @BeforeAll
    static void setUp(){
        // Properties named 'OpenApiVerticle.<key>' give the verticle its port and spec file. The
        // path is relative to the working directory.
        System.setProperty("OpenApiVerticle.serverPort", Integer.toString(LISTEN_PORT));
        System.setProperty("OpenApiVerticle.apiFilePath", "src/main/resources/api.yaml");
    }




    /**
     * Test getting all of the animals returned in our animal repository
     */
    @Test
    void testGetAllAnimals(Vertx vertx, VertxTestContext testContext) {

        // succeeding fails the test if deployment fails, and otherwise runs the requests only
        // after deployment has completed.
        vertx.deployVerticle(new OpenApiVerticle(), testContext.succeeding(id -> {

            WebClient client = TestUtils.getWebClient(vertx, LISTEN_PORT);


            // send completes the test context when all three expectations hold and fails it
            // otherwise.
            TestRequest.testRequest(client.get("/v1/animals"))
                    .expect(
                            TestRequest.statusCode(200),
                            TestRequest.responseHeader(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.APPLICATION_JSON.toString()),
                            TestRequest.jsonBodyResponse(getExpectedGetAllAnimalsResponseBody())
                    )
                    .send(testContext);
        }));

    }



    /**
     * Test executing an endpoint on the server we didn't define and therefore expect
     * a NOT_FOUND error to be generated
     */
    @Test
    void testNonImplementedEndpoint(Vertx vertx, VertxTestContext testContext) {

        vertx.deployVerticle(new OpenApiVerticle(), testContext.succeeding(id -> {

            WebClient client = TestUtils.getWebClient(vertx, LISTEN_PORT);

            // we haven't created any handler for this, so vert.x should return a 404
            TestRequest.testRequest(client.get("/v1/animals/bad/endpoint"))
                    .expect(
                            TestRequest.statusCode(404),
                            TestRequest.responseHeader(HttpHeaderNames.CONTENT_TYPE.toString(), HttpHeaderValues.APPLICATION_JSON.toString()),
                            TestRequest.jsonBodyResponse( getExpectedNotFoundErrorResponseBody() )
                    )
                    .send(testContext);
        }));

    }

    @Test
    void testMissingApiFileFailsDeployment(Vertx vertx, VertxTestContext testContext) {
        System.setProperty("OpenApiVerticle.apiFilePath", "no-such-api.yaml");
        // failing inverts the usual check: the test passes only if deployment fails, and the
        // handler receives that error.
        vertx.deployVerticle(new OpenApiVerticle(), testContext.failing(error -> testContext.verify(() -> {
            // The valid path is restored first, before the assertion can throw, so later tests
            // deploy with the real spec.
            System.setProperty("OpenApiVerticle.apiFilePath", "src/main/resources/api.yaml");
            // startsWith lets the message carry further detail after the missing file name.
            Assertions.assertTrue(error.getMessage().startsWith(
                    "Failed to start HTTP server. Error: Failed to load API specification from no-such-api.yaml"));
            testContext.completeNow();
        })));
    }


    @Test
    void testHttpServerVerticleServesStatus(Vertx vertx, VertxTestContext testContext) {
        // A separate free port is used because this verticle is configured through its deployment
        // config, keyed by 'HttpServerVerticle', not through system properties.
        int port = TestUtils.getFreeListenPort();
        JsonObject config = new JsonObject().put("HttpServerVerticle", new JsonObject().put("serverPort", port));
        // The request goes out only after a successful deployment. It expects status 200 and a
        // JSON body whose 'status' field is 'ok'.
        vertx.deployVerticle(new HttpServerVerticle(), new DeploymentOptions().setConfig(config), testContext.succeeding(id ->
                TestRequest.testRequest(TestUtils.getWebClient(vertx, port).get("/x"))
                        .expect(TestRequest.statusCode(200),
                                response -> Assertions.assertEquals("ok", response.bodyAsJsonObject().getString("status")))
                        .send(testContext)));
    }


    /**
     * The JSON body expected from GET /v1/animals
     * @return the JSON object representing the expected body if a client invokes GET /v1/animals
     */
    private JsonObject getExpectedGetAllAnimalsResponseBody(){
        // jsonBodyResponse compares by JSON equality, so key order in the object does not matter,
        // but the two items must come in this order.
        return new JsonObject()
                .put("itemType", "animal")
                .put("items", new JsonArray()
                        .add(new JsonObject().put("name", "Billy").put("species", "Meerkat"))
                        .add(new JsonObject().put("name", "Lisa").put("species", "Gopher"))
                )
                .put("status", "OK")
            ;
    }


    /**
     * The message expected when a user requests a non-implemented endpoint on the server,
     * which in this case is GET /v1/animals/bad/endpoint
     * @return a JSON object with the NOT_FOUND code and message
     */
    private JsonObject getExpectedNotFoundErrorResponseBody(){
        // code is taken from NOT_FOUND, which is 404, matching the status that the test expects.
        return new JsonObject()
                .put("code", HttpResponseStatus.NOT_FOUND.code())
                .put("message", "Not found")
                ;
    }


}
