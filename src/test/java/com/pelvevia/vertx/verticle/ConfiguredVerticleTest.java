/*
 * Tests ConfiguredVerticle through an inner subclass whose setters inject the configuration and
 * the list of verticle class names to deploy. Some tests call base methods directly on an
 * undeployed instance: deployVerticles with a null or empty list must not fail its promise, and
 * loadConfigJson must return either the verticle's own block or a block nested under a key. The
 * others deploy on a real Vertx instance to check property overrides and the deployment of listed
 * class names.
 */
package com.pelvevia.vertx.verticle;

import com.pelvevia.vertx.TestUtils;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguredVerticleTest {


    // test that a call to deployVerticles with null sub-verticles doesn't fail
    @Test
    public void testVerticleWithNullSubVerticlesToDeployDoesNotFail(){
        // A mock records the calls without needing Vert.x. atMostOnce accepts zero or one
        // complete(), so the check is only that no fail(String) is recorded.
        Promise<Void> mockPromise = Mockito.mock(Promise.class);
        new TestVerticle().deployVerticles(mockPromise);

        Mockito.verify(mockPromise, Mockito.atMostOnce()).complete();
        Mockito.verify(mockPromise, Mockito.never()).fail(ArgumentMatchers.anyString());
    }


    // test that a call to deployVerticles with empty sub-verticles doesn't fail
    @Test
    public void testVerticleWithEmptySubVerticlesToDeployDoesNotFail(){
        Promise<Void> mockPromise = Mockito.mock(Promise.class);
        // An empty list is a separate case from the null default in verticlesToDeploy.
        new TestVerticle().setVerticlesToDeploy(new ArrayList<>()).deployVerticles(mockPromise);

        Mockito.verify(mockPromise, Mockito.atMostOnce()).complete();
        Mockito.verify(mockPromise, Mockito.never()).fail(ArgumentMatchers.anyString());
    }


    // with no key provided, should return the top level configuration block
    @Test
    public void testLoadConfigJsonReturnsTopLevelBlockWhenKeyIsEmpty(){
        // 'TestVerticle' holds the verticle's own block, with 'SubConfig' nested one level inside
        // it; the next two tests reuse the same shape.
        JsonObject config = new JsonObject()
                .put("TestVerticle", new JsonObject()
                        .put("flag", false)
                        .put("SubConfig", new JsonObject()
                                .put("subFlag", true)
                        )
                );

        // setConfig writes the inherited config field directly, so lookups work without deploying
        // the verticle.
        TestVerticle verticle = new TestVerticle()
                .setConfig(config);

        // An empty key yields the 'TestVerticle' block itself, so its direct entry 'flag' is
        // present with the value false.
        JsonObject subConfig = verticle.loadConfigJson("TestVerticle", "", null);
        Assert.assertTrue(subConfig.containsKey("flag"));
        Assert.assertFalse(subConfig.getBoolean("flag"));
    }


    // with no key provided, should return the top level configuration block
    @Test
    public void testLoadConfigJsonReturnsTopLevelBlockWhenKeyIsNull(){
        JsonObject config = new JsonObject()
                .put("TestVerticle", new JsonObject()
                        .put("flag", false)
                        .put("SubConfig", new JsonObject()
                                .put("subFlag", true)
                        )
                );

        TestVerticle verticle = new TestVerticle()
                .setConfig(config);

        JsonObject subConfig = verticle.loadConfigJson("TestVerticle", null, null);
        Assert.assertTrue(subConfig.containsKey("flag"));
        Assert.assertFalse(subConfig.getBoolean("flag"));
    }


    // with an existing key provided, should return the block under that key
    @Test
    public void testLoadConfigJsonReturnsTopLevelBlockWhenKeyExists(){
        JsonObject config = new JsonObject()
                .put("TestVerticle", new JsonObject()
                        .put("flag", false)
                        .put("SubConfig", new JsonObject()
                                .put("subFlag", true)
                        )
                );

        TestVerticle verticle = new TestVerticle()
                .setConfig(config);

        // The key 'SubConfig' steps one level down, and the result is the nested block that holds
        // subFlag=true.
        JsonObject subConfig = verticle.loadConfigJson("TestVerticle", "SubConfig", null);
        Assert.assertTrue(subConfig.containsKey("subFlag"));
        Assert.assertTrue(subConfig.getBoolean("subFlag"));
    }



    // system properties override the deployment config; keys only in the deployment config stay
    @Test
    public void testSystemPropertyOverridesDeploymentConfig() throws Exception {
        Vertx vertx = Vertx.vertx();
        // Set before deployment and cleared in finally, so it cannot leak into other tests. The
        // name joins the verticle name 'TestVerticle' and the key 'a' with a dot.
        System.setProperty("TestVerticle.a", "sys");
        try {
            TestVerticle verticle = new TestVerticle();
            JsonObject config = new JsonObject().put("TestVerticle", new JsonObject().put("a", "deploy").put("b", "deploy"));
            // The blocking get waits up to 10 seconds for the start to finish, so the assertions
            // below see the config as it stands after deployment.
            vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(config))
                    .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            Assert.assertEquals("sys", verticle.loadConfigString("TestVerticle", "a", null));
            Assert.assertEquals("deploy", verticle.loadConfigString("TestVerticle", "b", null));
        } finally {
            System.clearProperty("TestVerticle.a");
            vertx.close();
        }
    }


    // listed verticles are deployed with the merged config; a name that is no class fails the start
    @Test
    public void testDeployVerticlesDeploysListedVerticlesAndFailsOnUnknownName() throws Exception {
        Vertx vertx = Vertx.vertx();
        try {
            // HttpServerVerticle reads its port from a block under its own name. A free port keeps
            // the bind from clashing with anything already listening.
            JsonObject config = new JsonObject().put("HttpServerVerticle", new JsonObject().put("serverPort", TestUtils.getFreeListenPort()));
            vertx.deployVerticle(new TestVerticle().setVerticlesToDeploy(List.of(HttpServerVerticle.class.getName())),
                    new DeploymentOptions().setConfig(config)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
            // There are two deployments: the TestVerticle itself and the HttpServerVerticle it
            // started from its list.
            Assert.assertEquals(2, vertx.deploymentIDs().size());
            // No config is given here. The failed start completes the future exceptionally, and
            // get() wraps that failure in ExecutionException.
            Assert.assertThrows(ExecutionException.class, () -> vertx.deployVerticle(new TestVerticle().setVerticlesToDeploy(List.of("no.such.Verticle")))
                    .toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS));
        } finally {
            // Closing undeploys everything on this instance, including the HTTP server bound in
            // this test.
            vertx.close();
        }
    }



    /*****************************************************************************************
     *
     *
     *       TEST VERTICLE
     *
     *
     ******************************************************************************************/
    class TestVerticle extends ConfiguredVerticle {
        /**
         * The logger is named after ConfiguredVerticle, so its output is filed under the base
         * class.
         */
        private Logger logger = LoggerFactory.getLogger(ConfiguredVerticle.class.getName());
        /**
         * Stays null unless setVerticlesToDeploy is called, which is the case the first test
         * covers.
         */
        List<String> verticlesToDeploy = null;

        TestVerticle setVerticlesToDeploy(List<String> theList){
            verticlesToDeploy = theList;
            return this;
        }

        public TestVerticle setConfig(JsonObject config){
            this.config = config;
            return this;
        }

        @Override
        protected Logger getLogger() {
            return logger;
        }


        @Override
        protected List<String> getVerticlesToDeploy(){
            return verticlesToDeploy;
        }
    }

}
