// Stand-in for the maker's time library, which no registry serves: only the member that the
// windowed verticles call.
package com.pelvevia.util.time;

/**
 * Reads the system clock.
 */
public class SystemTimeProvider {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
