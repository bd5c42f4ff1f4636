package io.hops.hopsworks.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Represents RonDB quota management commands and their parameters.
 * This class encapsulates all the supported quota management operations
 * that can be sent to the RonDB server via telnet.
 */
public class RonDbQuotaCommand {

    public enum CommandType {
        SET_QUOTAS("set quotas"),
        ALTER_QUOTAS("alter quotas"),
        GET_QUOTAS("get quotas"),
        DROP_QUOTAS("drop quotas"),
        LIST_QUOTAS("list quotas");

        private final String commandText;

        CommandType(String commandText) {
            this.commandText = commandText;
        }

        public String getCommandText() {
            return commandText;
        }
    }

    private final CommandType commandType;
    private final Map<String, Object> parameters;

    private RonDbQuotaCommand(CommandType commandType) {
        this.commandType = commandType;
        // HashMap gives no key order, so toTelnetCommand may emit the parameter lines in any
        // order; the receiving side must accept keys in any sequence.
        this.parameters = new HashMap<>();
    }

    /**
     * Creates a set quotas command for a database.
     * Missing values are sent as 0.
     *
     * @param databaseName the name of the database
     * @param ratePerSec maximum rate per second
     * @param inMemorySize maximum in-memory size
     * @param onDiskSize maximum on-disk size
     * @param maxTransactionSize maximum transaction size
     * @param maxParallelTransactions maximum parallel transactions
     * @param maxParallelComplexQueries maximum parallel complex queries
     * @return RonDbQuotaCommand instance
     */
    public static RonDbQuotaCommand setQuotas(String databaseName, Integer ratePerSec,
                                              Integer inMemorySize, Integer onDiskSize,
                                              Integer maxTransactionSize, Integer maxParallelTransactions,
                                              Integer maxParallelComplexQueries) {
        // Every quota key is always present, so a null argument is sent as "key: 0" rather than
        // left out. A caller cannot tell "unset" apart from an explicit zero.
        RonDbQuotaCommand command = new RonDbQuotaCommand(CommandType.SET_QUOTAS);
        // A null database name is still stored and is rendered as "database: null" by string
        // concatenation.
        command.parameters.put("database", databaseName);
        command.parameters.put("rate_per_sec", ratePerSec != null ? ratePerSec : 0);
        command.parameters.put("in_memory_size", inMemorySize != null ? inMemorySize : 0);
        command.parameters.put("on_disk_size", onDiskSize != null ? onDiskSize : 0);
        command.parameters.put("max_transaction_size", maxTransactionSize != null ? maxTransactionSize : 0);
        command.parameters.put("max_parallel_transactions", maxParallelTransactions != null ? maxParallelTransactions : 0);
        command.parameters.put("max_parallel_complex_queries", maxParallelComplexQueries != null ? maxParallelComplexQueries : 0);
        return command;
    }

    /**
     * Creates an alter quotas command for a database.
     * Missing values are sent as 0.
     *
     * @param databaseName the name of the database
     * @param ratePerSec maximum rate per second
     * @param inMemorySize maximum in-memory size
     * @param onDiskSize maximum on-disk size
     * @param maxTransactionSize maximum transaction size
     * @param maxParallelTransactions maximum parallel transactions
     * @param maxParallelComplexQueries maximum parallel complex queries
     * @return RonDbQuotaCommand instance
     */
    public static RonDbQuotaCommand alterQuotas(String databaseName, Integer ratePerSec,
                                               Integer inMemorySize, Integer onDiskSize,
                                               Integer maxTransactionSize, Integer maxParallelTransactions,
                                               Integer maxParallelComplexQueries) {
        // Builds the same key set as setQuotas; only the command line differs, so any change to
        // the keys must be made in both methods.
        RonDbQuotaCommand command = new RonDbQuotaCommand(CommandType.ALTER_QUOTAS);
        command.parameters.put("database", databaseName);
        command.parameters.put("rate_per_sec", ratePerSec != null ? ratePerSec : 0);
        command.parameters.put("in_memory_size", inMemorySize != null ? inMemorySize : 0);
        command.parameters.put("on_disk_size", onDiskSize != null ? onDiskSize : 0);
        command.parameters.put("max_transaction_size", maxTransactionSize != null ? maxTransactionSize : 0);
        command.parameters.put("max_parallel_transactions", maxParallelTransactions != null ? maxParallelTransactions : 0);
        command.parameters.put("max_parallel_complex_queries", maxParallelComplexQueries != null ? maxParallelComplexQueries : 0);
        return command;
    }

    /**
     * Creates a get quotas command for a database.
     *
     * @param databaseName the name of the database
     * @return RonDbQuotaCommand instance
     */
    public static RonDbQuotaCommand getQuotas(String databaseName) {
        RonDbQuotaCommand command = new RonDbQuotaCommand(CommandType.GET_QUOTAS);
        command.parameters.put("database", databaseName);
        return command;
    }

    /**
     * Creates a drop quotas command for a database.
     *
     * @param databaseName the name of the database
     * @return RonDbQuotaCommand instance
     */
    public static RonDbQuotaCommand dropQuotas(String databaseName) {
        RonDbQuotaCommand command = new RonDbQuotaCommand(CommandType.DROP_QUOTAS);
        command.parameters.put("database", databaseName);
        return command;
    }

    /**
     * Creates a list quotas command.
     *
     * @param nextDatabaseId optional pagination parameter
     * @return RonDbQuotaCommand instance
     */
    public static RonDbQuotaCommand listQuotas(Integer nextDatabaseId) {
        RonDbQuotaCommand command = new RonDbQuotaCommand(CommandType.LIST_QUOTAS);
        // The pagination key is only added when given, so a first-page list command is just "list
        // quotas" followed by the blank line.
        if (nextDatabaseId != null) {
            // This key is camelCase, unlike the snake_case quota keys; it is sent exactly as
            // spelled here.
            command.parameters.put("nextDatabaseId", nextDatabaseId);
        }
        return command;
    }

    /**
     * Converts the command to the telnet command string format:
     * the command text, one "key: value" line per parameter and a final empty line.
     *
     * @return formatted telnet command string
     */
    public String toTelnetCommand() {
        // Example: getQuotas("db1") yields "get quotas\ndatabase: db1\n". The final empty element
        // adds the trailing newline, and no newline is added after it.
        StringJoiner joiner = new StringJoiner("\n");

        // Add the command line
        joiner.add(commandType.getCommandText());

        // Add all parameters as key: value pairs
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Values are written with no escaping, so a database name containing a newline would
            // split into extra protocol lines.
            joiner.add(entry.getKey() + ": " + entry.getValue());
        }

        // Add empty line to execute the command
        joiner.add("");

        return joiner.toString();
    }

    // Getters
    public CommandType getCommandType() {
        return commandType;
    }

    public Map<String, Object> getParameters() {
        // Returns a copy, so callers cannot change the parameters that toTelnetCommand sends.
        return new HashMap<>(parameters);
    }

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    /**
     * Builder class for more convenient command construction.
     */
    public static class Builder {
        private final CommandType commandType;
        private String databaseName;
        /**
         * Boxed fields stay null until a setter is called, and the factory methods then send them
         * as 0.
         */
        private Integer ratePerSec;
        private Integer inMemorySize;
        private Integer onDiskSize;
        private Integer maxTransactionSize;
        private Integer maxParallelTransactions;
        private Integer maxParallelComplexQueries;
        private Integer nextDatabaseId;

        /**
         * The command type is fixed here; build() ignores any setters that do not apply to it,
         * such as quota values for GET_QUOTAS.
         */
        public Builder(CommandType commandType) {
            this.commandType = commandType;
        }

        public Builder database(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder ratePerSec(int ratePerSec) {
            this.ratePerSec = ratePerSec;
            return this;
        }
        /**
         * Sets the maximum in-memory size.
         */
        public Builder inMemorySize(int inMemorySizeMB) {
            this.inMemorySize = inMemorySizeMB;
            return this;
        }

        /**
         * Sets the maximum total on-disk storage size.
         */
        public Builder onDiskSize(int onDiskSizeGB) {
            this.onDiskSize = onDiskSizeGB;
            return this;
        }

        public Builder maxTransactionSize(int maxTransactionSize) {
            this.maxTransactionSize = maxTransactionSize;
            return this;
        }

        public Builder maxParallelTransactions(int maxParallelTransactions) {
            this.maxParallelTransactions = maxParallelTransactions;
            return this;
        }

        public Builder maxParallelComplexQueries(int maxParallelComplexQueries) {
            this.maxParallelComplexQueries = maxParallelComplexQueries;
            return this;
        }

        public Builder nextDatabaseId(int nextDatabaseId) {
            this.nextDatabaseId = nextDatabaseId;
            return this;
        }

        public RonDbQuotaCommand build() {
            switch (commandType) {
                case SET_QUOTAS:
                    return setQuotas(databaseName, ratePerSec, inMemorySize, onDiskSize,
                                   maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
                case ALTER_QUOTAS:
                    return alterQuotas(databaseName, ratePerSec, inMemorySize, onDiskSize,
                                     maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
                case GET_QUOTAS:
                    return getQuotas(databaseName);
                case DROP_QUOTAS:
                    return dropQuotas(databaseName);
                case LIST_QUOTAS:
                    return listQuotas(nextDatabaseId);
                // Reached only if a new CommandType constant is added without a matching case
                // here.
                default:
                    throw new IllegalArgumentException("Unsupported command type: " + commandType);
            }
        }
    }

    @Override
    public String toString() {
        return "RonDbQuotaCommand{" +
                "commandType=" + commandType +
                ", parameters=" + parameters +
                '}';
    }
}
