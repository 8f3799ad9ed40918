// Stand-in for the maker's config library, which no registry serves: only the constructor that
// ConfiguredVerticle calls.
package com.pelvevia.config;

/**
 * Unchecked, as ConfiguredVerticle.init throws it without declaring it.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
