/*
 * Writes each log call as one JSON line to logcat under the tag "Logger". Debug and info go to
 * android.util.Log, while warn and error go through SentryLogcatAdapter. Each public method
 * gathers its message, an optional params map and an optional stack trace and hands them to the
 * private log methods. Those wrap them in a LogEntry together with a LogMetadata built from the
 * static pid and device id and the instance name. LogEntry turns all of this into JSON and
 * replaces oversized param values. The static setters affect every Logger instance from the next
 * call on.
 */
package io.vivi.display.util;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Logger {
    private static final String TAG = "Logger";

    /**
     * These are shared by all instances and read on every call; until they are set they are null,
     * and the JSON then leaves out 'box_guid' or 'pid', because org.json drops a key put with a
     * null value.
     */
    private static String deviceId;
    private static Integer pid;
    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public static void setDeviceId(String deviceId) {
        Logger.deviceId = deviceId;
    }

    public static void setPid(Integer pid) {
        Logger.pid = pid;
    }

    public void debug(String message) {
        this.debug(message, null, null);
    }

    public void debug(String message, Map<String, Serializable> params) {
        this.debug(message, null, params);
    }

    public void debug(String message, Throwable error) {
        this.debug(message, error, null);
    }

    public void debug(String message, Throwable error, Map<String, Serializable> params) {
        // The stack trace is flattened to text once here and carried as the entry's 'error' field.
        String stackTrace = error == null ? null : ExceptionUtils.getStackTrace(error);
        log(LogLevel.DEBUG, message, params, stackTrace);
    }

    public void error(String message) {
        this.error(message, null, null);
    }

    public void error(String message, Map<String, Serializable> params) {
        this.error(message, null, params);
    }

    public void error(String message, Throwable error) {
        this.error(message, error, null);
    }

    public void error(String message, Throwable error, Map<String, Serializable> params) {
        String stackTrace = error == null ? null : ExceptionUtils.getStackTrace(error);
        log(LogLevel.ERROR, message, params, stackTrace);
    }

    public void info(String message) {
        this.log(LogLevel.INFO, message, null, null);
    }

    public void info(String message, Map<String, Serializable> params) {
        this.log(LogLevel.INFO, message, params, null);
    }

    public void info(String message, Throwable error) {
        String stackTrace = ExceptionUtils.getStackTrace(error);
        this.log(LogLevel.INFO, message, null, stackTrace);
    }

    private void log(LogEntry logEntry) {
        String logStr;
        try {
            // toJsonObject wraps JSONException in RuntimeException; on that failure only the
            // message is reported and the entry itself is dropped.
            logStr = logEntry.toJsonObject().toString();
        } catch (RuntimeException e) {
            SentryLogcatAdapter.e(TAG, "failed to serialize log entry: " + logEntry.message, e);
            return;
        }

        // No default branch is needed because the four cases cover every LogLevel.
        switch (logEntry.level) {
            case DEBUG:
                Log.d(TAG, logStr);
                return;
            case INFO:
                Log.i(TAG, logStr);
                return;
            case WARN:
                SentryLogcatAdapter.w(TAG, logStr);
                return;
            case ERROR:
                SentryLogcatAdapter.e(TAG, logStr);
                return;
        }
    }

    private void log(LogLevel level, String message, Map<String, Serializable> params, String error) {
        // Metadata is rebuilt for each entry, so it reflects pid and deviceId as they are at the
        // moment of the call.
        LogEntry logEntry = new LogEntry(
                new LogMetadata(pid, deviceId, name),
                level,
                message,
                params,
                error
        );

        this.log(logEntry);
    }

    public void warn(String message) {
        this.warn(message, null);
    }

    public void warn(String message, Map<String, Serializable> params) {
        this.log(LogLevel.WARN, message, params, null);
    }

    public static class LogEntry {
        private final LogMetadata meta;
        private final LogLevel level;
        private final String message;
        private final Map<String, Serializable> params;
        private final String error;

        /**
         * A value longer than this is replaced as a whole by the placeholder, not shortened: a
         * 2000-character value passes unchanged, while one of 2001 characters becomes "TRUNCATED".
         */
        private static final int MAX_VALUE_LENGTH = 2000;
        private static final String OVERSIZED_PLACEHOLDER = "TRUNCATED";

        LogEntry(LogMetadata meta, LogLevel level, String message, Map<String, Serializable> params, String error) {
            this.meta = meta;
            this.level = level;
            this.message = message;
            this.params = params;
            this.error = error;
        }

        JSONObject toJsonObject() {
            try {
                // Level names are lowercased with Locale.ROOT, so "INFO" becomes "info" whatever
                // the device locale; a null params map or a null error removes that key from the
                // output rather than writing JSON null.
                return new JSONObject()
                        .put("meta", meta.toJsonObject())
                        .put("level", level.toString().toLowerCase(Locale.ROOT))
                        .put("message", message)
                        .put("params", params == null ? null : truncateData(params))
                        .put("error", error);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        JSONObject truncateData(Map<String, Serializable> raw) throws JSONException {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Serializable> e : raw.entrySet()) {
                Serializable value = e.getValue();
                if (value == null) {
                    // intentionally a null that will request explicit null to be passed as value
                    data.put(e.getKey(), JSONObject.NULL);
                    continue;
                }
                // Every non-null value, whatever its type, is written as its toString text, so
                // numbers and booleans appear as JSON strings.
                String stringValue = value.toString();
                if (stringValue.length() > MAX_VALUE_LENGTH) {
                    stringValue = OVERSIZED_PLACEHOLDER;
                }
                data.put(e.getKey(), stringValue);
            }
            return data;
        }
    }

    private enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    static class LogMetadata {
        private final Integer pid;
        private final String deviceId;
        private final String name;

        LogMetadata(Integer pid, String deviceId, String name) {
            this.pid = pid;
            this.deviceId = deviceId;
            this.name = name;
        }

        JSONObject toJsonObject() {
            try {
                // The device id appears in the output under the key "box_guid".
                return new JSONObject()
                        .put("box_guid", deviceId)
                        .put("name", name)
                        .put("pid", pid);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
