/*
 * Turns the text that the RonDB management client gets back for a quota command into a structured
 * result. parse first handles a failed transport and empty text, then hands the text to
 * parseRonDbResponse. That method reads the "result:" and "error_code:" values and walks the
 * remaining lines, keeping every line in additionalData and copying known keys into typed fields.
 * The success and error factories build the same kind of object directly, without parsing, and
 * give it a matching synthetic raw text.
 */
package io.hops.hopsworks.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * Represents a parsed RonDB quota command response.
 * This class provides structured access to RonDB quota command results
 * including success status, error information, and parsed fields for get quotas.
 */
public class RonDbQuotaResponse {
    private static final Logger logger = Logger.getLogger(RonDbQuotaResponse.class.getName());

    // Regular expression patterns for parsing RonDB responses
    private static final Pattern RESULT_PATTERN =
            Pattern.compile("result:\\s*(.+)", Pattern.CASE_INSENSITIVE);
    /**
     * Only unsigned digits match, so a line such as "error_code: -1" is not recognised and
     * errorCode stays null.
     */
    private static final Pattern ERROR_CODE_PATTERN =
            Pattern.compile("error_code:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    // Response fields
    @Getter
    private final boolean success;
    /**
     * Parsed responses that contain a result line set this to true whether or not the result is
     * Ok. The failure paths in parse set it to false, and success() takes it from its caller.
     */
    @Getter
    private final boolean quotaSet;
    @Getter
    private final String result;
    /**
     * Null when the text has no error_code line, or when its digits do not fit in an int.
     */
    @Getter
    private final Integer errorCode;
    @Getter
    private final String rawResponse;
    @Getter
    private final long executionTimeMs;

    // Parsed fields for get quota commands
    @Getter
    private final Map<String, String> additionalData;

    // Common fields from RonDB responses
    @Getter
    private final String databaseName;
    /**
     * This and the typed fields below are filled only from matching "key = value" lines. They stay
     * null when the key is absent or its value fails to parse.
     */
    @Getter
    private final Long databaseId;
    @Getter
    private final Long databaseVersion;
    @Getter
    private final Integer inMemorySizeMB;
    @Getter
    private final Integer diskSpaceSizeGB;
    @Getter
    private final Integer ratePerSecValue;
    @Getter
    private final Integer maxTransactionSizeValue;
    @Getter
    private final Integer maxParallelTransactionsValue;
    @Getter
    private final Integer maxParallelComplexQueriesValue;

    /**
     * All sixteen arguments are positional, and most call sites pass runs of nulls, so any new
     * field must be added at the same position in every call.
     */
    private RonDbQuotaResponse(boolean success, boolean quotaSet, String result, Integer errorCode,
                               String rawResponse, long executionTimeMs, Map<String, String> additionalData,
                               String databaseName, Long databaseId, Long databaseVersion,
                               Integer inMemorySizeMB, Integer diskSpaceSizeGB, Integer ratePerSecValue,
                               Integer maxTransactionSizeValue, Integer maxParallelTransactionsValue,
                               Integer maxParallelComplexQueriesValue) {
        this.success = success;
        this.quotaSet = quotaSet;
        this.result = result;
        this.errorCode = errorCode;
        this.rawResponse = rawResponse;
        this.executionTimeMs = executionTimeMs;
        // Copies the map so later changes by the caller do not leak in. A null becomes an empty
        // map, so toString can always call additionalData.size().
        this.additionalData = additionalData != null ? new HashMap<>(additionalData) : new HashMap<>();
        this.databaseName = databaseName;
        this.databaseId = databaseId;
        this.databaseVersion = databaseVersion;
        this.inMemorySizeMB = inMemorySizeMB;
        this.diskSpaceSizeGB = diskSpaceSizeGB;
        this.ratePerSecValue = ratePerSecValue;
        this.maxTransactionSizeValue = maxTransactionSizeValue;
        this.maxParallelTransactionsValue = maxParallelTransactionsValue;
        this.maxParallelComplexQueriesValue = maxParallelComplexQueriesValue;
    }

    /**
     * Parses a RonDB quota command response from a TelnetResponse.
     *
     * @param telnetResponse the telnet response containing RonDB output
     * @return RonDbQuotaResponse with parsed data
     */
    public static RonDbQuotaResponse parse(RonDbManagementClient.TelnetResponse telnetResponse) {
        // A transport failure keeps the telnet error message as result and leaves errorCode and
        // every parsed field null.
        if (!telnetResponse.isSuccess()) {
            logger.log(Level.SEVERE, "Telnet communication failed: {0}",
                    telnetResponse.getErrorMessage());
            return new RonDbQuotaResponse(false, false, telnetResponse.getErrorMessage(), null,
                    telnetResponse.getResponse(), telnetResponse.getExecutionTimeMs(),
                    null, null, null, null, null, null,
                    null, null, null, null);
        }

        String response = telnetResponse.getResponse();
        logger.log(Level.FINE, "Parsing RonDB quota response: {0}", response);

        // Covers both a null response and one made only of whitespace.
        if (response == null || response.trim().isEmpty()) {
            logger.log(Level.FINE, "Received empty response from RonDB");
            return new RonDbQuotaResponse(false, false, "Empty response", null,
                    response, telnetResponse.getExecutionTimeMs(), null, null,
                    null, null, null, null, null,
                    null, null, null);
        }

        return parseRonDbResponse(response, telnetResponse.getExecutionTimeMs());
    }

    /**
     * Parses the RonDB response text: a "result:" line, an optional "error_code:" line,
     * an optional "Database Quotas for ..." line and "key = value" lines.
     * Keys are matched ignoring spaces and case; other lines are kept in additionalData.
     */
    private static RonDbQuotaResponse parseRonDbResponse(String response, long executionTimeMs) {
        Map<String, String> additionalData = new HashMap<>();
        String databaseName = null;
        Long databaseId = null;
        Long databaseVersion = null;
        Integer inMemorySizeMB = null;
        Integer diskSpaceSizeGB = null;
        Integer ratePerSecValue = null;
        Integer maxTransactionSizeValue = null;
        Integer maxParallelTransactionsValue = null;
        Integer maxParallelComplexQueriesValue = null;

        // Extract result
        Matcher resultMatcher = RESULT_PATTERN.matcher(response);
        // find() looks anywhere in the text, and (.+) stops at the line end, so the first result
        // line supplies the value.
        if (!resultMatcher.find()) {
            return new RonDbQuotaResponse(false, false, "Invalid response format: missing result", null,
                    response, executionTimeMs, additionalData,
                    null, null, null, null, null, null, null, null, null);
        }

        String result = resultMatcher.group(1).trim();
        // Only a result of "Ok" in any letter case counts as success. For example "result: Error"
        // gives false, but the response is still built below.
        boolean isSuccess = "Ok".equalsIgnoreCase(result);

        Integer errorCode = null;
        Matcher errorCodeMatcher = ERROR_CODE_PATTERN.matcher(response);
        // The pattern already limits the text to digits, so the ignored NumberFormatException only
        // happens on int overflow, for example "error_code: 99999999999".
        if (errorCodeMatcher.find()) {
            try {
                errorCode = Integer.valueOf(errorCodeMatcher.group(1));
            } catch (NumberFormatException ignore) {
            }
        }

        for (String raw : response.split("\n")) {
            // trim also drops a trailing carriage return from CRLF lines.
            String line = raw.trim();
            // This prefix check is case-sensitive, unlike the patterns above. A line like "Result:
            // Ok" has no '=', so it falls through and is stored as a line_N entry.
            if (line.isEmpty() || line.startsWith("result:") || line.startsWith("error_code:")) {
                continue;
            }
            // "Database Quotas for X"
            if (line.toLowerCase().startsWith("database quotas for ")) {
                // The fixed prefix has the same length as the lowercase one tested above, so the
                // substring cuts at the right place whatever the letter case.
                databaseName = line.substring("Database Quotas for ".length()).trim();
                additionalData.put("database_quotas_for", databaseName);
                continue;
            }
            // key = value (handles spaces and "=")
            int eq = line.indexOf('=');
            // Requires a non-empty key and at least one character after '='. A line such as "note
            // =" fails this test and is stored as a line_N entry instead.
            if (eq > 0 && eq < line.length() - 1) {
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1).trim();
                additionalData.put(key, val);
                // Normalises the key for the switch. For example "In Memory Size" becomes
                // "inmemorysize" and "Max Parallel Transactions" becomes
                // "maxparalleltransactions".
                String key2 = key.replace(" ", "").toLowerCase();
                try {
                    switch (key2) {
                        case "databaseid":            databaseId           = parseLongValue(val); break;
                        case "databaseversion":       databaseVersion      = parseLongValue(val); break;
                        case "inmemorysize":          inMemorySizeMB       = parseLeadingLong(val); break; // MB
                        case "diskspacesize":         diskSpaceSizeGB      = parseLeadingLong(val); break; // GB
                        case "ratepersec":            ratePerSecValue      = parseLongOnly(val); break;
                        case "maxtransactionsize":    maxTransactionSizeValue = parseLongOnly(val); break;
                        case "maxparalleltransactions": maxParallelTransactionsValue = parseLongOnly(val); break;
                        case "maxparallelcomplexqueries": maxParallelComplexQueriesValue = parseLongOnly(val); break;
                        default: break;
                    }
                } catch (NumberFormatException nfe) {
                    // The raw text was already stored in additionalData above. A bad number only
                    // leaves its typed field null, and the loop goes on with the next line.
                    logger.log(Level.WARNING, "Malformed number in RonDB quota response: {0}", line);
                }
            } else {
                // The key is built from the current map size. For example, with three entries
                // already stored the line is saved as "line_3".
                additionalData.put("line_" + additionalData.size(), line);
            }
        }

        RonDbQuotaResponse quotaResponse = new RonDbQuotaResponse(
                isSuccess, true, result, errorCode, response, executionTimeMs, additionalData,
                databaseName, databaseId, databaseVersion, inMemorySizeMB, diskSpaceSizeGB,
                ratePerSecValue, maxTransactionSizeValue, maxParallelTransactionsValue, maxParallelComplexQueriesValue);

        logger.log(Level.FINE,
                "Parsed RonDB quota response: success={0}, result={1}, errorCode={2}, additionalDataSize={3}",
                new Object[]{isSuccess, result, errorCode, additionalData.size()});

        return quotaResponse;
    }

    /**
     * Creates a successful response with default values.
     */
    public static RonDbQuotaResponse success(long executionTimeMs, boolean quotaSet) {
        // The raw text is synthesised, so later readers of rawResponse see the same format as a
        // real Ok reply.
        return new RonDbQuotaResponse(true, quotaSet, "Ok", null,
                "result: Ok", executionTimeMs, null, null,
                null, null, null, null, null,
                null, null, null);
    }

    /**
     * Creates an error response.
     */
    public static RonDbQuotaResponse error(String errorDescription, Integer errorCode, long executionTimeMs) {
        // Builds a raw text shaped like a server reply. error_code is appended only when a code is
        // given.
        String rawResponse = "result: " + errorDescription;
        if (errorCode != null) {
            rawResponse += "\nerror_code: " + errorCode;
        }
        return new RonDbQuotaResponse(false, false, errorDescription, errorCode, rawResponse,
                executionTimeMs, null, null, null,
                null, null, null, null, null,
                null, null);
    }

    /**
     * Takes the first run of digits, allowing a '-' only before any digit, and stops at the first
     * non-digit after it. For example "1024 MB" gives 1024 and "abc 5" gives 5. "-x5" keeps just
     * "-" and throws, and values beyond int range throw from parseInt.
     */
    private static Integer parseLeadingLong(String s) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || (c == '-' && digits.length() == 0)) {
                digits.append(c);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() == 0 || "-".contentEquals(digits)) {
            throw new NumberFormatException("No leading number in '" + s + "'");
        }
        return Integer.parseInt(digits.toString());
    }

    /**
     * The whole trimmed value must be an integer, so "10 /s" throws and the caller logs it.
     */
    private static Integer parseLongOnly(String s) {
        return Integer.parseInt(s.trim());
    }

    private static Long parseLongValue(String s) {
        return Long.parseLong(s.trim());
    }

    /**
     * Checks if the response indicates a successful operation.
     */
    public boolean isOk() {
        // On the parsed path success already implies an Ok result, so both checks agree there. For
        // the other factories this still checks the stored result text.
        return success && "Ok".equalsIgnoreCase(result);
    }

    /**
     * Gets a human-readable error description if the operation failed.
     */
    public String getErrorDescription() {
        // Null on success. Otherwise it is the server's result text, the telnet error message,
        // "Empty response" or the format error.
        return success ? null : result;
    }

    /**
     * Returns a formatted response combining key information.
     */
    public String getFormattedResponse() {
        // For example, a failure with code 7 that took 12 ms formats as "ERROR: <result> (code: 7,
        // took 12ms)".
        if (success) {
            return String.format("SUCCESS: %s (took %dms)", result, executionTimeMs);
        } else {
            if (errorCode != null) {
                return String.format("ERROR: %s (code: %d, took %dms)", result, errorCode, executionTimeMs);
            }
            return String.format("ERROR: %s (took %dms)", result, executionTimeMs);
        }
    }

    @Override
    public String toString() {
        // Leaves out rawResponse and the contents of additionalData, and shows only the map's
        // size.
        return "RonDbQuotaResponse{" +
                "success=" + success +
                ", result='" + result + '\'' +
                ", errorCode=" + errorCode +
                ", executionTimeMs=" + executionTimeMs +
                ", databaseName='" + databaseName + '\'' +
                ", databaseId=" + databaseId +
                ", databaseVersion=" + databaseVersion +
                ", inMemorySizeMB=" + inMemorySizeMB +
                ", diskSpaceSizeGB=" + diskSpaceSizeGB +
                ", ratePerSecValue=" + ratePerSecValue +
                ", maxTransactionSizeValue=" + maxTransactionSizeValue +
                ", maxParallelTransactionsValue=" + maxParallelTransactionsValue +
                ", maxParallelComplexQueriesValue=" + maxParallelComplexQueriesValue +
                ", additionalDataSize=" + additionalData.size() +
                '}';
    }
}
