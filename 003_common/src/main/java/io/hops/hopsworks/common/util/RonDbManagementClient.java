package io.hops.hopsworks.common.util;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.multiregion.MultiRegionController;
import io.hops.hopsworks.servicediscovery.HopsworksService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Stateless client for the RonDB management server's quota commands. Each command opens a fresh
 * TCP connection, sends one line and reads a reply whose end is found by a per-command line
 * protocol, not by the socket closing. Transactions are never joined, since the work is plain
 * socket I/O.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RonDbManagementClient {
    private static final Logger LOGGER = Logger.getLogger(RonDbManagementClient.class.getName());

    @EJB
    private ServiceDiscoveryController serviceDiscoveryController;
    @EJB
    private Settings settings;
    @EJB
    private MultiRegionController multiRegionController;

    /**
     * Immutable result of one raw exchange. On any failure, response is the empty string and
     * errorMessage is set; on success, errorMessage is null.
     */
    public static class TelnetResponse {
        @Getter
        private final String response;
        @Getter
        private final boolean success;
        @Getter
        private final String errorMessage;
        @Getter
        private final long executionTimeMs;
        @Getter
        private final String host;
        @Getter
        private final int port;

        public TelnetResponse(String response, boolean success, String errorMessage, long executionTimeMs,
                              String host, int port) {
            this.response = response;
            this.success = success;
            this.errorMessage = errorMessage;
            this.executionTimeMs = executionTimeMs;
            this.host = host;
            this.port = port;
        }

        /**
         * Prints only the response length, not its text, so logging a reply never dumps a full
         * quota listing.
         */
        @Override
        public String toString() {
            return "TelnetResponse{" +
                "success=" + success +
                ", executionTimeMs=" + executionTimeMs +
                ", responseLength=" + (response != null ? response.length() : 0) +
                ", errorMessage='" + errorMessage + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                '}';
        }
    }

    /**
     * Falls back to fixed values when the injected Settings is absent, e.g. when the class is
     * built outside the container. The numbers match the defaults in
     * RonDbManagementClientSettings.
     */
    private RonDbManagementClientSettings getClientSettings() {
        if (settings == null) {
            return new RonDbManagementClientSettings(5000, 10000, 10000);
        }
        return settings.getRonDbManagementClientSettings();
    }

    /**
     * Resolves one management server through DNS service discovery; throws
     * ServiceDiscoveryException when none is found.
     */
    private Service getRonDbManagementService() throws ServiceDiscoveryException {
        LOGGER.log(Level.FINE, "RonDbManagement Address: {0}", HopsworksService.RONDB_MGMD.getName());
        return serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.RONDB_MGMD.getName());
    }

    /**
     * Same lookup, limited to the given region.
     */
    private Service getRonDbManagementService(String region) throws ServiceDiscoveryException {
        LOGGER.log(Level.FINE, "RonDbManagement Address: {0}", HopsworksService.RONDB_MGMD.getName());
        return serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.RONDB_MGMD.getName(), region);
    }

    /**
     * Set database quotas using automatic service discovery
     * @param database the database name (required)
     * @param ratePerSec max operations per second (optional)
     * @param inMemorySize max in-memory size in MB (optional)
     * @param onDiskSize max on-disk size in GB (optional)
     * @param maxTransactionSize max transaction size (optional)
     * @param maxParallelTransactions max parallel transactions (optional)
     * @param maxParallelComplexQueries max parallel complex queries (optional)
     * @return QuotaResponse containing the command response
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public RonDbQuotaResponse setQuotas(String database, Integer ratePerSec, Integer inMemorySize,
        Integer onDiskSize, Integer maxTransactionSize, Integer maxParallelTransactions,
        Integer maxParallelComplexQueries) throws ServiceDiscoveryException {
        // The primary region is written first, and only its reply is returned. With multi-region
        // enabled the same call goes to the secondary region, but that reply is dropped. A failure
        // there is silent, while a discovery failure there throws after the primary was already
        // changed.
        Service service = getRonDbManagementService();

        RonDbQuotaResponse response = setQuotas(service.getAddress(), service.getPort(), database, ratePerSec,
            inMemorySize, onDiskSize, maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
        if (multiRegionController.isEnabled()) {
            service = getRonDbManagementService(multiRegionController.getSecondaryRegionName());
            setQuotas(service.getAddress(), service.getPort(), database, ratePerSec, inMemorySize,
                onDiskSize, maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
        }
        return response;
    }

    /**
     * Alter existing database quotas using automatic service discovery
     * @param database the database name (required)
     * @param ratePerSec max operations per second (optional)
     * @param inMemorySize max in-memory size in MB (optional)
     * @param onDiskSize max on-disk size in GB (optional)
     * @param maxTransactionSize max transaction size (optional)
     * @param maxParallelTransactions max parallel transactions (optional)
     * @param maxParallelComplexQueries max parallel complex queries (optional)
     * @return QuotaResponse containing the command response
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public RonDbQuotaResponse alterQuotas(String database, Integer ratePerSec, Integer inMemorySize,
        Integer onDiskSize, Integer maxTransactionSize, Integer maxParallelTransactions,
        Integer maxParallelComplexQueries) throws ServiceDiscoveryException {
        // The primary result is returned; the secondary region gets the same alter, and its
        // outcome is not checked.
        Service service = getRonDbManagementService();
        RonDbQuotaResponse response = alterQuotas(service.getAddress(), service.getPort(), database, ratePerSec,
            inMemorySize, onDiskSize, maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
        if (multiRegionController.isEnabled()) {
            service = getRonDbManagementService(multiRegionController.getSecondaryRegionName());
            alterQuotas(service.getAddress(), service.getPort(), database, ratePerSec,
                inMemorySize, onDiskSize, maxTransactionSize, maxParallelTransactions,
                maxParallelComplexQueries);
        }
        return response;
    }

    /**
     * Retrieve database quotas using automatic service discovery
     * @param database the database name (required)
     * @return QuotaResponse containing the command response
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public RonDbQuotaResponse getQuotas(String database) throws ServiceDiscoveryException {
        // Reads only from the primary region, even when multi-region is enabled.
        Service service = getRonDbManagementService();
        return getQuotas(service.getAddress(), service.getPort(), database);
    }

    /**
     * Remove database quotas using automatic service discovery
     * @param database the database name (required)
     * @return QuotaResponse containing the command response
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public RonDbQuotaResponse dropQuotas(String database) throws ServiceDiscoveryException {
        // The drop is repeated on the secondary region when multi-region is enabled, and only the
        // primary's result is reported.
        Service service = getRonDbManagementService();
        RonDbQuotaResponse response = dropQuotas(service.getAddress(), service.getPort(), database);
        if (multiRegionController.isEnabled()) {
            service = getRonDbManagementService(multiRegionController.getSecondaryRegionName());
            dropQuotas(service.getAddress(), service.getPort(), database);
        }
        return response;
    }

    /**
     * List quotas with pagination using automatic service discovery
     * @param nextDatabaseId the next database ID for pagination (optional)
     * @return QuotaResponse containing the command response
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public RonDbQuotaResponse listQuotas(Integer nextDatabaseId) throws ServiceDiscoveryException {
        // The secondary listing is run but its rows are discarded, so callers see only the primary
        // region's quotas.
        Service service = getRonDbManagementService();
        RonDbQuotaResponse response = listQuotas(service.getAddress(), service.getPort(), nextDatabaseId);
        if (multiRegionController.isEnabled()) {
            service = getRonDbManagementService(multiRegionController.getSecondaryRegionName());
            listQuotas(service.getAddress(), service.getPort(), nextDatabaseId);
        }
        return response;
    }

    /**
     * Check if any quota parameter has a non-zero value
     * @param ratePerSec max operations per second
     * @param inMemorySize max in-memory size in MB
     * @param onDiskSize max on-disk size in GB
     * @param maxTransactionSize max transaction size
     * @param maxParallelTransactions max parallel transactions
     * @param maxParallelComplexQueries max parallel complex queries
     * @return true if at least one parameter is set and > 0
     */
    private boolean hasNonZeroQuotas(Integer ratePerSec, Integer inMemorySize, Integer onDiskSize,
        Integer maxTransactionSize, Integer maxParallelTransactions, Integer maxParallelComplexQueries) {
        // Zero and negative values count as unset. For example, all six values at 0 or null gives
        // false, and a single inMemorySize of 1 gives true.
        return (ratePerSec != null && ratePerSec > 0) ||
            (inMemorySize != null && inMemorySize > 0) ||
            (onDiskSize != null && onDiskSize > 0) ||
            (maxTransactionSize != null && maxTransactionSize > 0) ||
            (maxParallelTransactions != null && maxParallelTransactions > 0) ||
            (maxParallelComplexQueries != null && maxParallelComplexQueries > 0);
    }

    /**
     * Check if any quota parameter has a null value
     * @param ratePerSec max operations per second
     * @param inMemorySize max in-memory size in MB
     * @param onDiskSize max on-disk size in GB
     * @param maxTransactionSize max transaction size
     * @param maxParallelTransactions max parallel transactions
     * @param maxParallelComplexQueries max parallel complex queries
     * @return true if at least one parameter is null
     */
    private boolean hasNullQuotas(Integer ratePerSec, Integer inMemorySize, Integer onDiskSize,
        Integer maxTransactionSize, Integer maxParallelTransactions, Integer maxParallelComplexQueries) {
        // True when even one of the six is null. alterQuotas uses this to decide whether current
        // values must be fetched so the alter sends a complete set.
        return (ratePerSec == null || inMemorySize == null || onDiskSize == null ||
            maxTransactionSize == null || maxParallelTransactions == null || maxParallelComplexQueries == null);
    }

    /**
     * Set database quotas
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param database the database name (required)
     * @param ratePerSec max operations per second (optional)
     * @param inMemorySize max in-memory size in MB (optional)
     * @param onDiskSize max on-disk size in GB (optional)
     * @param maxTransactionSize max transaction size (optional)
     * @param maxParallelTransactions max parallel transactions (optional)
     * @param maxParallelComplexQueries max parallel complex queries (optional)
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse setQuotas(String host, int port, String database, Integer ratePerSec,
        Integer inMemorySize, Integer onDiskSize, Integer maxTransactionSize,
        Integer maxParallelTransactions, Integer maxParallelComplexQueries) {

        // Check if any quota is set
        if (!hasNonZeroQuotas(ratePerSec, inMemorySize, onDiskSize,
            maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries)) {
            // With nothing positive to set, no command is sent and a success with 0 ms is
            // returned.
            return RonDbQuotaResponse.success(0L, false);
        }

        // Null and zero values are passed through as given; how they are written into the command
        // line is left to RonDbQuotaCommand.
        RonDbQuotaCommand command = RonDbQuotaCommand.setQuotas(database, ratePerSec, inMemorySize, onDiskSize,
            maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
        return executeQuotaCommand(host, port, command);
    }

    /**
     * Alter existing database quotas
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param database the database name (required)
     * @param ratePerSec max operations per second (optional)
     * @param inMemorySize max in-memory size in MB (optional)
     * @param onDiskSize max on-disk size in GB (optional)
     * @param maxTransactionSize max transaction size (optional)
     * @param maxParallelTransactions max parallel transactions (optional)
     * @param maxParallelComplexQueries max parallel complex queries (optional)
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse alterQuotas(String host, int port, String database, Integer ratePerSec,
        Integer inMemorySize, Integer onDiskSize, Integer maxTransactionSize,
        Integer maxParallelTransactions, Integer maxParallelComplexQueries) {

        // Check if any quota is set
        if (!hasNonZeroQuotas(ratePerSec, inMemorySize, onDiskSize,
            maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries)) {
            // An alter where every value is null or not positive becomes a drop of the database's
            // quotas, not a no-op.
            return dropQuotas(host, port, database);
        }

        // Check if any quota is null.
        // If any of the quotas are null, we need to get the quotas from the server and fill them in.
        if (hasNullQuotas(ratePerSec, inMemorySize, onDiskSize,
            maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries)) {
            // Any null value is filled from the server's current quota. If this read fails, the
            // nulls stay and go into the alter command as they are. If no quota exists yet,
            // getQuotas turns 709 into a success with no values, so the getters may supply nulls.
            RonDbQuotaResponse response = getQuotas(host, port, database);
            if (response.isSuccess()) {
                ratePerSec = ratePerSec != null ? ratePerSec : response.getRatePerSecValue();
                inMemorySize = inMemorySize != null ? inMemorySize : response.getInMemorySizeMB();
                onDiskSize = onDiskSize != null ? onDiskSize : response.getDiskSpaceSizeGB();
                maxTransactionSize = maxTransactionSize != null ? maxTransactionSize : response.getMaxTransactionSizeValue();
                maxParallelTransactions = maxParallelTransactions != null ? maxParallelTransactions : response.getMaxParallelTransactionsValue();
                maxParallelComplexQueries = maxParallelComplexQueries != null ? maxParallelComplexQueries : response.getMaxParallelComplexQueriesValue();
            }
        }

        // The values here may mix caller input with server values, e.g. a caller's ratePerSec=100
        // plus the server's current in-memory size.
        RonDbQuotaCommand command = RonDbQuotaCommand.alterQuotas(database, ratePerSec, inMemorySize, onDiskSize,
            maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
        RonDbQuotaResponse response = executeQuotaCommand(host, port, command);

        if (!response.isSuccess()) {
            // In case the quota is not found, we can set the quota instead which will create it.
            if (response.getErrorCode() != null && response.getErrorCode() == 709) {
                return setQuotas(host, port, database, ratePerSec, inMemorySize, onDiskSize,
                    maxTransactionSize, maxParallelTransactions, maxParallelComplexQueries);
            }
        }
        return response;
    }

    /**
     * Retrieve database quotas
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param database the database name (required)
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse getQuotas(String host, int port, String database) {
        // A missing quota (709) is not an error here. It is mapped to a success with the second
        // flag false, and the original execution time is kept.
        RonDbQuotaCommand command = RonDbQuotaCommand.getQuotas(database);
        RonDbQuotaResponse response = executeQuotaCommand(host, port, command);
        if (!response.isSuccess()) {
            // In case the quota is not found, the quota is not set
            if (response.getErrorCode() != null && response.getErrorCode() == 709) {
                return RonDbQuotaResponse.success(response.getExecutionTimeMs(), false);
            }
        }
        return response;
    }

    /**
     * Remove database quotas
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param database the database name (required)
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse dropQuotas(String host, int port, String database) {
        // Dropping a quota that does not exist (709) is reported as success, so a repeated drop is
        // idempotent.
        RonDbQuotaCommand command = RonDbQuotaCommand.dropQuotas(database);
        RonDbQuotaResponse response = executeQuotaCommand(host, port, command);
        if (!response.isSuccess()) {
            // In case the quota is not found, the database quota is not set
            if (response.getErrorCode() != null && response.getErrorCode() == 709) {
                return RonDbQuotaResponse.success(response.getExecutionTimeMs(), false);
            }
        }
        return response;
    }

    /**
     * List quotas with pagination
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param nextDatabaseId the next database ID for pagination (optional)
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse listQuotas(String host, int port, Integer nextDatabaseId) {
        // A null nextDatabaseId is passed on to the command builder as is.
        RonDbQuotaCommand command = RonDbQuotaCommand.listQuotas(nextDatabaseId);
        return executeQuotaCommand(host, port, command);
    }

    /**
     * List all quotas (dbid = 0)
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse listAllQuotas(String host, int port) {
        // 0 is used as the start of pagination for a listing from the first database.
        return listQuotas(host, port, 0);
    }

    /**
     * Generic method to execute any quota command
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param command the RonDbQuotaCommand object
     * @return QuotaResponse containing the command response
     */
    public RonDbQuotaResponse executeQuotaCommand(String host, int port, RonDbQuotaCommand command) {
        // A null command never touches the network; it returns an error with a null code and 0 ms.
        if (command == null) {
            return RonDbQuotaResponse.error("Command cannot be null", null, 0L);
        }

        LOGGER.log(Level.FINE, "Executing quota command: {0} on {1}:{2} on db: {3}",
            new Object[]{command.getCommandType(), host, port, command.getParameter("database")});

        String telnetCommand = command.toTelnetCommand();
        // The command type is passed along because the end of the reply is known only from the
        // protocol of that command type.
        TelnetResponse telnetResponse = executeCommandWithProtocol(host, port,
            telnetCommand, command.getCommandType());
        // Every outcome, including timeouts and I/O errors, comes back as a TelnetResponse; the
        // parser turns it into a quota response, so this method does not throw on network failure.
        RonDbQuotaResponse quotaResponse = RonDbQuotaResponse.parse(telnetResponse);

        LOGGER.log(Level.FINE, "Quota command completed: {0}", quotaResponse.getFormattedResponse());
        return quotaResponse;
    }

    /**
     * Execute a single command using protocol-based response parsing
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @param command the command to execute
     * @param type the command type for protocol-specific parsing
     * @return TelnetResponse containing the server response
     */
    private TelnetResponse executeCommandWithProtocol(String host, int port, String command,
        RonDbQuotaCommand.CommandType type) {
        // The execution time includes connect and DNS resolution, not just the reply.
        long startTime = System.currentTimeMillis();
        Socket socket = null;

        RonDbManagementClientSettings clientSettings = getClientSettings();
        try {

            socket = new Socket();
            // A connect timeout of 0 would mean waiting forever, per java.net.Socket.
            socket.connect(new InetSocketAddress(host, port), clientSettings.getConnectionTimeout());
            // SO_TIMEOUT limits each single blocking read. The elapsed-time checks below limit the
            // whole reply, because a server trickling lines could otherwise stay under the
            // per-read limit indefinitely.
            socket.setSoTimeout(clientSettings.getReadTimeout());

            StringBuilder responseBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 PrintWriter writer = new PrintWriter(socket.getOutputStream(), true)) {

                // The writer autoflushes on println, so the command is sent before the first read
                // blocks. The line ending is the platform's.
                writer.println(command);

                String line;
                int maxLines = clientSettings.getMaxResponseLines();
                int lineCount = 0;
                long readStart = System.currentTimeMillis();
                switch (type) {
                    case SET_QUOTAS:
                    case ALTER_QUOTAS:
                    case DROP_QUOTAS:
                        // Protocol: heading line -> data row -> empty line
                        // End condition: first empty line after the "result:" line
                        boolean sawResult = false;
                        // The maxLines test comes after readLine, so at the cap one more line is
                        // consumed and then dropped. Only an empty line after a "result:" line
                        // ends the loop; a leading blank line does not.
                        while ((line = reader.readLine()) != null && lineCount < maxLines) {
                            responseBuilder.append(line).append("\n");
                            lineCount++;
                            String trimmed = line.trim();
                            if (!sawResult) {
                                if (trimmed.toLowerCase().startsWith("result:")) {
                                    sawResult = true;
                                }
                            } else {
                                // If we saw result and get an empty line, break
                                if (trimmed.isEmpty()) {
                                    break;
                                }
                            }
                            // Timeout check
                            if (System.currentTimeMillis() - readStart > clientSettings.getReadTimeout()) {
                                throw new SocketTimeoutException("Response timeout");
                            }
                        }
                        break;
                    case GET_QUOTAS:
                    case LIST_QUOTAS:
                        // Protocol: header -> lines containing numbers (number of rows) -> empty line -> data rows ->
                        //  empty line
                        Integer numRows = null;
                        boolean headerEnded = false;
                        // The header loop stops at the first empty line. Only a num_rows value
                        // seen before that line controls how many data rows are read next.
                        while ((line = reader.readLine()) != null && lineCount < maxLines) {
                            String trimmed = line.trim();
                            responseBuilder.append(line).append("\n");
                            lineCount++;
                            if (!headerEnded) {
                                // Look for num_rows in header
                                if (trimmed.toLowerCase().startsWith("num_rows:")) {
                                    try {
                                        String val = trimmed.substring("num_rows:".length()).trim();
                                        // A num_rows value that cannot be parsed leaves the count
                                        // unknown, and then no data rows are read.
                                        numRows = Integer.valueOf(val);
                                    } catch (NumberFormatException ignored) {
                                        // Row count stays unknown
                                    }
                                }
                                // End of header is an empty line
                                if (trimmed.isEmpty()) {
                                    headerEnded = true;
                                    break;
                                }
                            }
                            // Timeout check
                            if (System.currentTimeMillis() - readStart > clientSettings.getReadTimeout()) {
                                throw new SocketTimeoutException("Response timeout (header)");
                            }
                        }
                        // Now read exactly numRows data lines if we know them
                        int rowsToRead = (numRows != null) ? numRows : 0;
                        int rowsRead = 0;
                        while (rowsRead < rowsToRead && (line = reader.readLine()) != null && lineCount < maxLines) {
                            responseBuilder.append(line).append("\n");
                            lineCount++;
                            rowsRead++;
                            // Timeout check
                            if (System.currentTimeMillis() - readStart > clientSettings.getReadTimeout()) {
                                throw new SocketTimeoutException("Response timeout (data rows)");
                            }
                        }
                        break;
                    default:
                        // Fallback: read until empty line or max lines
                        while ((line = reader.readLine()) != null && lineCount < maxLines) {
                            responseBuilder.append(line).append("\n");
                            lineCount++;
                            if (line.trim().isEmpty()) {
                                break;
                            }
                            if (System.currentTimeMillis() - readStart > clientSettings.getReadTimeout()) {
                                throw new SocketTimeoutException("Response timeout (fallback)");
                            }
                        }
                        break;
                }
            }
            long execMs = System.currentTimeMillis() - startTime;
            // success only means the exchange finished. Server-side errors such as 709 are inside
            // the text and are detected by the parser.
            return new TelnetResponse(responseBuilder.toString(), true, null, execMs, host, port);
        } catch (SocketTimeoutException e) {
            long execMs = System.currentTimeMillis() - startTime;
            String errorMsg = "Timeout occurred: " + e.getMessage();
            LOGGER.log(Level.WARNING, errorMsg, e);
            return new TelnetResponse("", false, errorMsg, execMs, host, port);
        } catch (IOException e) {
            long execMs = System.currentTimeMillis() - startTime;
            String errorMsg = "IO error occurred: " + e.getMessage();
            LOGGER.log(Level.WARNING, errorMsg, e);
            return new TelnetResponse("", false, errorMsg, execMs, host, port);
        } catch (Exception e) {
            long execMs = System.currentTimeMillis() - startTime;
            String errorMsg = "Unexpected error: " + e.getMessage();
            LOGGER.log(Level.SEVERE, errorMsg, e);
            return new TelnetResponse("", false, errorMsg, execMs, host, port);
        } finally {
            // The socket is closed here because it lives outside the try-with-resources. If
            // connect fails, the streams were never opened and only this close runs.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Ignore close errors
                }
            }
        }
    }

    /**
     * Create a new command builder for the specified command type
     * @param commandType the type of command
     * @return a new command builder
     */
    public static RonDbQuotaCommand.Builder commandBuilder(RonDbQuotaCommand.CommandType commandType) {
        return new RonDbQuotaCommand.Builder(commandType);
    }

    /**
     * Get service status information with automatic discovery
     * @return a formatted string with service status information
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public String getServiceStatus() throws ServiceDiscoveryException {
        Service service = getRonDbManagementService();
        return getServiceStatus(service.getAddress(), service.getPort());
    }

    /**
     * Check if the RonDB management service is available with automatic discovery
     * @return true if the service is available, false otherwise
     * @throws ServiceDiscoveryException if unable to discover the RonDB management service
     */
    public boolean isServiceAvailable() throws ServiceDiscoveryException {
        Service service = getRonDbManagementService();
        return isServiceAvailable(service.getAddress(), service.getPort());
    }

    /**
     * Check if the RonDB management service is available by testing TCP connectivity
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @return true if the service is available, false otherwise
     */
    public boolean isServiceAvailable(String host, int port) {

        RonDbManagementClientSettings clientSettings = getClientSettings();
        // Availability means only that a TCP connect succeeds within the connection timeout; no
        // command is sent.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), clientSettings.getConnectionTimeout());
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Service not available on {0}:{1} - {2}", new Object[]{host, port, e.getMessage()});
            return false;
        }
    }

    /**
     * Get service status information
     * @param host the RonDB management host
     * @param port the RonDB management port
     * @return a formatted string with service status information
     */
    public String getServiceStatus(String host, int port) {

        // This opens a real connection each time it is called. The reported timeouts are the
        // effective ones, including the fallback used when Settings is absent.
        boolean available = isServiceAvailable(host, port);
        RonDbManagementClientSettings clientSettings = getClientSettings();
        return String.format("RonDbManagementClient Status:\n" +
                "  Service Available: %s\n" +
                "  Host: %s\n" +
                "  Port: %d\n" +
                "  Connection Timeout: %d ms\n" +
                "  Read Timeout: %d ms\n" +
                "  Max Response Lines: %d\n",
            available, host, port,
            clientSettings.getConnectionTimeout(),
            clientSettings.getReadTimeout(),
            clientSettings.getMaxResponseLines()
        );
    }
}
