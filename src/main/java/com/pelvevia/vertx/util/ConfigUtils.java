package com.pelvevia.vertx.util;

import io.vertx.config.spi.utils.JsonObjectHelper;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for reading and merging configuration.
 */
public class ConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigUtils.class);

    private ConfigUtils() {
    }

    public static int loadConfigInteger(@NotNull final JsonObject configObject,
                                        @NotNull final String key,
                                        final int defaultValue) {
        return loadConfigInteger(configObject, key, defaultValue, LOGGER);
    }

    /**
     * Returns defaultValue when the key holds a non-numeric value. A number of another type is
     * narrowed to int, so 3.7 reads as 3.
     */
    public static int loadConfigInteger(@NotNull final JsonObject configObject,
                                        @NotNull final String key,
                                        final int defaultValue,
                                        Logger logger) {
        Objects.requireNonNull(configObject);
        Objects.requireNonNull(key);
        int value = defaultValue;
        try {
             value = configObject.getInteger(key, defaultValue);
        } catch (ClassCastException cce) {
            logger.warn("Failed to parse `{}` as integer from config ", key);
        }

        return value;
    }


    /**
     * Null, empty or whitespace-only values throw InvalidPathException instead of returning null.
     * The path is not checked for existence.
     */
    public static Path loadConfigDirectory(@NotNull final JsonObject configObject,
                                           @NotNull final String key,
                                           Logger logger) {
        Objects.requireNonNull(configObject);
        Objects.requireNonNull(key);
        String pathStringValue = configObject.getString(key);
        if (!StringUtils.isBlank(pathStringValue)) {
            return Paths.get(pathStringValue);
        }
        throw new InvalidPathException(String.format("Config value `%s` was null or blank, which is invalid for a path", key), "blank or null");
    }


    /**
     * Merges source into target in place and returns target. Keys missing from target are copied.
     * Source scalars and explicit nulls overwrite. Objects merge recursively into target objects,
     * arrays element by element by index into target arrays; any other target value is overwritten.
     */
    public static JsonObject deepMerge(JsonObject source, JsonObject target) {
        for (String key: source.fieldNames()) {
            Object srcValue = source.getValue(key);
            if (!target.containsKey(key)) {
                target.put(key, srcValue);
            } else {
                if (srcValue instanceof JsonArray) {
                    JsonArray srcArray = (JsonArray)srcValue;
                    JsonArray destArray = target.getValue(key) instanceof JsonArray ? target.getJsonArray(key) : null;
                    // A target value that is no array, or an empty one, is replaced by the source array.
                    if (null == destArray || destArray.size() == 0) {
                        target.put(key, srcArray);
                        continue;
                    }
                    // Index-wise merge: source [1] into target [9,8] gives [1,8], and source
                    // [1,2,3] into target [9] gives [1,2,3]. Target elements past the source
                    // length are kept.
                    IntStream.range(0, srcArray.size()).forEach(index -> {
                        Object srcElem = srcArray.getValue(index);
                        Object destElem = null;
                        if (index < destArray.size()) {
                            destElem = destArray.getValue(index);
                        }
                        if (srcElem instanceof JsonObject) {
                            // A null, missing or non-object target element becomes an empty object,
                            // which the source element is then merged into.
                            if (!(destElem instanceof JsonObject)) {
                                destElem = new JsonObject();
                                if (index < destArray.size()) {
                                    destArray.set(index, destElem);
                                } else {
                                    destArray.add(destElem);
                                }
                            }
                            // recurse for individual elements
                            deepMerge((JsonObject)srcElem, (JsonObject)destElem);
                        } else if (index < destArray.size()) {
                            // we overwrite the destination at the specified index
                            destArray.set(index, srcElem);
                        } else {
                            destArray.add(srcElem);
                        }
                    });
                } else if (srcValue instanceof JsonObject && target.getValue(key) instanceof JsonObject) {
                    JsonObject valueJson = (JsonObject) srcValue;
                    // The nested object merges into target's existing object at this key, in
                    // place.
                    deepMerge(valueJson, target.getJsonObject(key));
                } else {
                    target.put(key, srcValue);
                }
            }
        }
        return target;
    }

    /**
     * Pulls whole json object configuration as a single environment variable entry.
     * @param environmentVarName name of environment variable to pull json configuration in from
     * @return json config object representing stored config environment variable
     */
    public static JsonObject configFromEnvironmentVariable(String environmentVarName) {
        Properties props = new Properties();
        String flatConfig = System.getenv(environmentVarName);
        // An unset or empty variable yields an empty config rather than an error.
        if (StringUtils.isEmpty(flatConfig)) {
            return new JsonObject();
        }
        props.put(environmentVarName, flatConfig);

        // The single entry is keyed by the variable name itself. Raw data is off, so values can be
        // converted from text. Hierarchical mode turns dotted keys into nested objects.
        return JsonObjectHelper.from(props, false, true);
    }

    /**
     * Looks for environment variables starting with prefix and strips that prefix from the
     * variable name to build a config object.
     * @param prefix - prefix to find variable
     * @return Json object from flattened config
     */

    public static JsonObject configFromEnvironment(String prefix) {
      return configFromEnvironment(prefix, null);
    }

    /**
     *
     * @param prefix prefix to find variables, stripped from the resulting keys
     * @param replaceChars pattern whose matches in the remaining key are replaced with a period,
     *                     so the key is split into nested config blocks
     * @return config JsonObject
     *
     */
    public static JsonObject configFromEnvironment(String prefix, Pattern replaceChars) {
        // The prefix goes into the regex unescaped, so metacharacters in it act as pattern syntax.
        // For example, VERTX_ matches VERTX_HTTP_PORT with group 1 HTTP_PORT.
        Pattern p = Pattern.compile(String.format("^%s(.*)", prefix));
        Properties props = new Properties();
        System.getenv().forEach((k, v) ->  {
            Matcher m = p.matcher(k);
            // if this matches
            if (m.matches()) {
                String realKey = m.group(1);
                if (null != replaceChars){
                    // With pattern _, HTTP_PORT becomes HTTP.PORT, which the hierarchical
                    // conversion nests as {HTTP:{PORT:...}}.
                    realKey = replaceTokens(realKey, replaceChars, matcher -> ".");
                }
                // If two variables map to the same key, whichever the environment map yields last
                // wins.
                props.put(realKey, v);
            }
        });

        return JsonObjectHelper.from(props, false, true);
    }

    /**
     * Replaces each pattern match with the converter's result and copies the text between matches
     * unchanged. With pattern _ and ".", A_B_C becomes A.B.C. With no match, the input text comes
     * back.
     */
    public static String replaceTokens(String theString, Pattern replaceCharsPattern, Function<Matcher, String> converter) {
        int lastIndex = 0;
        StringBuilder output = new StringBuilder();
        Matcher matcher = replaceCharsPattern.matcher(theString);

        while (matcher.find()) {
            output.append(theString, lastIndex, matcher.start())
                    .append(converter.apply(matcher));

            lastIndex = matcher.end();
        }

        // Appends the text after the last match; skipped when the string ends in a match.
        if (lastIndex < theString.length()) {
            output.append(theString, lastIndex, theString.length());
        }

        return output.toString();
    }
}
