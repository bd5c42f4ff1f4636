/*
 * Immutable holder of the three limits the RonDB management client reads before each socket
 * exchange: connect timeout, read timeout and maximum response lines. Values are taken as given,
 * with no range checks.
 */
package io.hops.hopsworks.common.util;

public class RonDbManagementClientSettings {
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_READ_TIMEOUT = 10000;
    public static final int DEFAULT_MAX_RESPONSE_LINES = 10000;

    private final int connectionTimeout;
    /**
     * Milliseconds, used both as the per-read socket timeout and as the total elapsed budget
     * checked after each line read.
     */
    private final int readTimeout;
    /**
     * Reading stops once this many lines have been taken.
     */
    private final int maxResponseLines;

    public RonDbManagementClientSettings(int connectionTimeout, int readTimeout, int maxResponseLines) {
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.maxResponseLines = maxResponseLines;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxResponseLines() {
        return maxResponseLines;
    }

    @Override
    public String toString() {
        return "RonDbManagementClientSettings{" +
            "connectionTimeout=" + connectionTimeout +
            ", readTimeout=" + readTimeout +
            ", maxResponseLines=" + maxResponseLines +
            '}';
    }
}
