/*
 * Gives verticle subclasses a configuration assembled once during init and deploys the
 * sub-verticles they name. init reads the stores from getConfigRetrieverOptions, merges
 * VERTX_-prefixed environment variables over the result and blocks until that finishes, then
 * builds DeploymentOptions from the vertx block. start deploys every named sub-verticle with those
 * options and completes only when all succeed. Most loadConfig helpers read one key from a named
 * top-level block and fall back to a default, with a warning, when the block or value is absent or
 * mistyped.
 */
package com.pelvevia.vertx.verticle;

import com.pelvevia.config.ConfigurationException;
import com.pelvevia.vertx.util.ConfigUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.vertx.config.ConfigRetriever;
import io.vertx.config.ConfigRetrieverOptions;
import io.vertx.config.ConfigStoreOptions;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Context;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.json.jackson.DatabindCodec;
import io.vertx.core.json.jackson.JacksonCodec;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ContextedRuntimeException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Abstract verticle that loads its configuration and deploys configured sub-verticles.
 */
public abstract class ConfiguredVerticle extends AbstractVerticle {

    /**
     * SLF4J templates: the first takes block, key and default as arguments, and the parse-failure
     * ones take only the key.
     */
    public static final String FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE = "No entry found for `{}` in config, using default value for {}: {}";
    public static final String FAILED_TO_PARSE_AS_INTEGER_FROM_CONFIG = "Failed to parse `{}` as integer from config ";
    public static final String FAILED_TO_PARSE_AS_LONG_FROM_CONFIG = "Failed to parse `{}` as long from config ";
    public static final String FAILED_TO_PARSE_AS_STRING_FROM_CONFIG = "Failed to parse `{}` as string from config ";
    public static final String FAILED_TO_PARSE_AS_BOOLEAN_FROM_CONFIG = "Failed to parse `{}` as boolean from config ";
    public static final String FAILED_TO_PARSE_AS_JSON_FROM_CONFIG = "Failed to parse `{}` as json object from config ";

    /**
     * Top-level block whose worker, ha, instances, workerPoolName, workerPoolSize and
     * maxWorkerExecuteTimeMillis keys shape sub-verticle deployment.
     */
    public static final String DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME = "vertx";

    /**
     * Built at the end of init and reused for every sub-verticle deployment; it stays null if init
     * did not get that far.
     */
    private DeploymentOptions deploymentOptions;


    public static final int CONFIG_LOAD_FAILURE_THRESHOLD_SECS = 5;

    protected abstract Logger getLogger();

    /**
     * Names passed to vertx.deployVerticle in start; null or an empty list means start completes
     * without deploying anything.
     */
    protected abstract List<String> getVerticlesToDeploy();

    /**
     * Merged configuration, set only in the retriever's success callback during init, so it is
     * null before then.
     */
    protected JsonObject config;

    /**
     * Returns the merged field instead of the context's deployment config, so every loadConfig
     * helper and the options handed to sub-verticles see the same merged values.
     */
    public final JsonObject config() {
        return config;
    }

    /**
     * Two stores, in order: the current context's deployment config as a json store, then JVM
     * system properties with hierarchical keys, so vertx.instances nests under vertx.
     * ConfigRetriever lets later stores override earlier ones.
     */
    protected Stream<ConfigStoreOptions> getConfigRetrieverOptions() {
        return Arrays.stream(new ConfigStoreOptions[]{
                new ConfigStoreOptions().setType("json").setConfig(this.vertx.getOrCreateContext().config()),
                new ConfigStoreOptions().setType("sys").setConfig(new JsonObject().put("hierarchical", true)),
        });
    }
    /**
     * @param vertx   reference to the vertx instance
     * @param context context to deploy
     */
    @Override
    public void init(Vertx vertx, Context context) {
        // Must run first so this.vertx and the context exist before getConfigRetrieverOptions
        // reads the context config.
        super.init(vertx, context);
        // Strips the case-sensitive VERTX_ prefix and turns each underscore into a period for
        // hierarchical nesting; for example, VERTX_vertx_instances becomes instances inside the
        // vertx block.
        JsonObject configFromEnv = ConfigUtils.configFromEnvironment("VERTX_", Pattern.compile("_"));

        // Load Config
        ConfigRetrieverOptions options = new ConfigRetrieverOptions();
        this.getConfigRetrieverOptions().forEach(options::addStore);

        ConfigRetriever retriever = ConfigRetriever.create(vertx, options);
        // Bridges the async retriever to a blocking wait. It completes normally with null on
        // success or with the cause on failure, so a non-null result, not exceptional completion,
        // signals a load error.
        CompletableFuture<Throwable> future = new CompletableFuture<>();
        retriever.getConfig()
                .onSuccess(loadedConfig -> {
                    // Environment values are the merge source, so they overwrite scalars from the
                    // json and sys stores; VERTX_vertx_instances therefore beats an instances
                    // value from either store.
                    this.config = ConfigUtils.deepMerge(configFromEnv, loadedConfig);
                    future.complete(null);
                })
                .onFailure(future::complete);
        try {
            Throwable t;
            // Blocks the calling thread for at most CONFIG_LOAD_FAILURE_THRESHOLD_SECS seconds; a
            // non-null Throwable aborts init with that cause.
            if (null != (t = future.get(CONFIG_LOAD_FAILURE_THRESHOLD_SECS, TimeUnit.SECONDS))) {
                throw new ConfigurationException("Failed to load configuration, cannot continue", t);
            }
            // Must follow a successful load because it reads the vertx block through config() and
            // copies config() into the options.
            configureDeploymentOptions();
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException(String.format("Loading configuration exceeded timeout threshold of %s secs. Cannot continue",
                    CONFIG_LOAD_FAILURE_THRESHOLD_SECS), e);
        } finally {
            // The config is read once, so the retriever's periodic scan is not needed.
            retriever.close();
        }
    }

    @Override
    public void start(Promise<Void> startPromise) {
        // DatabindCodec.mapper() is the static Jackson mapper Vert.x uses for JSON, so java.time
        // support applies JVM-wide. It is registered before sub-verticles deploy.
        DatabindCodec.mapper().registerModule(new JavaTimeModule());
        deployVerticles(startPromise);
    }

    /**
     * Issues all deployments without waiting between them, each with the shared deploymentOptions
     * that carry the merged config. Sub-verticles that deployed before another one failed are not
     * undeployed here.
     */
    public void deployVerticles(Promise<Void> startPromise) {

        List<String> verticlesToDeploy = getVerticlesToDeploy();

        if ((null != verticlesToDeploy) && !verticlesToDeploy.isEmpty()) {

            List<Future> deployFutures = verticlesToDeploy.stream()
                    .map(verticleName -> {
                        Promise<Boolean> p = Promise.promise();
                        vertx.deployVerticle(verticleName, deploymentOptions, deployResult -> {
                            if (deployResult.succeeded()) {
                                this.getLogger().info("{}: Deployed", verticleName);
                                p.complete(true);
                            } else {
                                this.getLogger().error("{}: Deployment failed", verticleName);
                                p.fail(deployResult.cause());
                            }
                        });
                        return p.future();
                    })
                    .collect(Collectors.toList());
            // CompositeFuture.all succeeds only when every deployment succeeds, and it fails with
            // the first failure's cause, which then fails the start.
            CompositeFuture.all(deployFutures).onComplete(result -> {
                if (result.succeeded()) {
                    startPromise.complete();
                } else {
                    startPromise.fail(result.cause());
                }
            });
        }  else {
            this.getLogger().debug("No sub-verticles configured to deploy.");
            startPromise.complete();
        }

    }

    /**
     * A missing block logs a warning and returns the default, and a block that is not a JSON
     * object makes getJsonObject throw ClassCastException, which is caught here. A missing or
     * non-numeric key is handled inside ConfigUtils.loadConfigInteger. Example: with
     * {"vertx":{"instances":4}}, loadConfigInteger("vertx", "instances", 1) returns 4; without a
     * vertx block it returns 1.
     */
    protected int loadConfigInteger(@NotNull final String configBlock,
                                    @NotNull final String key,
                                    final int defaultValue) {
        try {
            JsonObject serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                return ConfigUtils.loadConfigInteger(serverConfig, key, defaultValue, getLogger());
            } else {
                this.getLogger().warn(FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE,
                        configBlock, key, defaultValue);
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn(FAILED_TO_PARSE_AS_INTEGER_FROM_CONFIG, key);
        }
        return defaultValue;
    }

    /**
     * A missing block or key yields defaultValue, and a non-object block is caught as
     * ClassCastException.
     */
    protected String loadConfigString(@NotNull final String configBlock,
                                    @NotNull final String key,
                                    final String defaultValue) {
        try {
            JsonObject serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                return serverConfig.getString(key, defaultValue);
            } else {
                this.getLogger().warn(FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE,
                        configBlock, key, defaultValue);
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn(FAILED_TO_PARSE_AS_STRING_FROM_CONFIG, key);
        }
        return defaultValue;
    }

    /**
     * JsonObject.getLong converts any JSON number with longValue, while a non-numeric value throws
     * ClassCastException. The same catch turns that into a warning and the default, so a bad block
     * and a bad value end alike.
     */
    protected long loadConfigLong(@NotNull final String configBlock,
                                  @NotNull final String key,
                                  final long defaultValue) {
        try {
            JsonObject serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                return serverConfig.getLong(key, defaultValue);
            } else {
                this.getLogger().warn(FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE,
                        configBlock, key, defaultValue);
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn(FAILED_TO_PARSE_AS_LONG_FROM_CONFIG, key);
        }
        return defaultValue;

    }

    protected boolean loadConfigBoolean(@NotNull final String configBlock,
                                        @NotNull final String key,
                                        final boolean defaultValue) {
        try {
            JsonObject serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                return serverConfig.getBoolean(key, defaultValue);
            } else {
                this.getLogger().warn(FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE, configBlock, key, defaultValue);
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn(FAILED_TO_PARSE_AS_BOOLEAN_FROM_CONFIG, key);
        }
        return defaultValue;
    }

    /**
     * Returns the block itself when key is null or empty. Otherwise it returns the object under
     * key, or defaultValue when that key is absent. The default is pretty-printed only for the
     * warning.
     */
    protected JsonObject loadConfigJson(@NotNull final String configBlock,
                                        @NotNull final String key,
                                        final JsonObject defaultValue) {
        try {
            JsonObject serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                // allows us to pull the configBlock as the json object itself by passing key
                // as null or empty string
                if (StringUtils.isEmpty(key)) {
                    return serverConfig;
                }
                return serverConfig.getJsonObject(key, defaultValue);
            } else {
                String defaultAsString = null != defaultValue ? defaultValue.encodePrettily() : null;
                this.getLogger().warn(FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE, configBlock, key, defaultAsString);
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn(FAILED_TO_PARSE_AS_JSON_FROM_CONFIG, key);
        }
        return defaultValue;
    }

    /**
     * Has no default: it returns null when the block is missing or not an object, or when the key
     * is absent or not an array, so callers must check for null.
     */
    protected JsonArray loadConfigArray(@NotNull final String configBlock,
                                        @NotNull final String key) {
        try {
            JsonObject serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                return serverConfig.getJsonArray(key);
            } else {
                this.getLogger().warn(FAILED_TO_LOCATE_ENTRY_IN_CONFIG_USING_DEFAULT_VALUE, configBlock, key, "no default, config is missing");
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn(FAILED_TO_PARSE_AS_JSON_FROM_CONFIG, key);
        }
        return null;
    }

    /**
     * Also has no default: a missing or non-object block ends in a ContextedRuntimeException that
     * carries the block name, key and block read. A blank or missing value makes
     * loadConfigDirectory throw InvalidPathException, which is not caught here.
     */
    protected Path loadConfigPath(@NotNull final String configBlock,
                                  @NotNull final String key) {
        JsonObject serverConfig = null;
        try {
            serverConfig = this.config().getJsonObject(configBlock);
            if (null != serverConfig) {
                return ConfigUtils.loadConfigDirectory(serverConfig, key, getLogger());
            }
        } catch (ClassCastException cce) {
            this.getLogger().warn("Failed to parse `{}` as Path from config ", key);
        }

        throw new ContextedRuntimeException(String.format("Failed to load path for key `%s`", key))
                .addContextValue("json_config", serverConfig)
                .addContextValue("config_block", configBlock)
                .addContextValue("key", key);
    }

    /**
     * loadConfigJson with a null default means a missing block or key returns defaultValue;
     * otherwise Jackson decodes the object. Example: with {"app":{"labels":{"tier":"web"}}},
     * loadConfigMap("app", "labels", d) returns {tier=web}. Content that cannot be decoded as a
     * string-to-string map logs a warning and returns defaultValue.
     */
    protected HashMap<String,String> loadConfigMap(@NotNull final String configBlock,
                                                   @NotNull final String key,
                                                   HashMap<String, String> defaultValue) {
        JsonObject jsonObject = loadConfigJson(configBlock, key, null);
        if (jsonObject == null) {
            return defaultValue;
        }
        try {
            return JacksonCodec.decodeValue(jsonObject.toBuffer(), new TypeReference<HashMap<String,String>>() {});
        } catch (DecodeException e) {
            getLogger().warn("Failed to read `{}` as map from config for key `{}`", jsonObject.encodePrettily(), key);
        }

        return defaultValue;
    }
    private <R> R loadConfigValue(@NotNull final String configBlock,
                                    @NotNull final String key,
                                    final R defaultValue) {
        throw new UnsupportedOperationException("templated version  not implemented yet");
    }


    /**
     * Each setting falls back to DeploymentOptions' own default, so an absent vertx block keeps
     * the Vert.x defaults and logs one warning per key. With
     * {"vertx":{"instances":4,"worker":true}}, each sub-verticle deploys as four worker instances,
     * and setConfig passes the whole merged config, not just the vertx block.
     */
    private void configureDeploymentOptions() {
        deploymentOptions = new DeploymentOptions();
        boolean worker = loadConfigBoolean(DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME, "worker", deploymentOptions.isWorker());
        boolean ha = loadConfigBoolean(DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME, "ha", deploymentOptions.isHa());
        int instances = loadConfigInteger(DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME, "instances", deploymentOptions.getInstances());
        String workerPoolName = loadConfigString(DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME, "workerPoolName", deploymentOptions.getWorkerPoolName());
        int workerPoolSize = loadConfigInteger(DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME, "workerPoolSize", deploymentOptions.getWorkerPoolSize());
        long maxWorkerExecuteTime = loadConfigLong(DEPLOYMENT_OPTIONS_CONFIG_BLOCK_NAME, "maxWorkerExecuteTimeMillis", deploymentOptions.getMaxWorkerExecuteTime());
        deploymentOptions
                .setWorker(worker)
                .setConfig(config())
                .setHa(ha)
                .setInstances(instances)
                .setWorkerPoolName(workerPoolName)
                .setWorkerPoolSize(workerPoolSize)
                .setMaxWorkerExecuteTime(maxWorkerExecuteTime);
    }


}
