package io.solvinex.client.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnvironmentUtils {
    /**
     * Shared by all lookups; each loadProperties call adds to it, and a later file overrides keys
     * that are already present.
     */
    private static final Properties appProperties = new Properties();


    /**
     * Load properties from a file
     *
     * @param filePath The path to the properties file
     */
    public static void loadProperties(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            appProperties.load(fis);
            log.info("Properties file '{}' loaded successfully.", filePath);
        } catch (IOException e) {
            // The failure is only logged, so lookups keep falling back to system properties and
            // environment variables.
            log.error("Failed to load properties file '{}': {}", filePath, e.getMessage());
        }
    }

    /**
     * Tries the exact key in all three sources, then a converted form: "solvinex.workers.my-task"
     * becomes "SOLVINEX_WORKERS_MY_TASK". A miss on the exact key logs a warning even when the
     * converted key then matches.
     */
    public static String getString(String key) {
        String string = _getString(key);
        if (string == null) {
            String linuxKey = toLinuxKey(key);
            if (!linuxKey.equals(key)) {
                return _getString(linuxKey);
            }
        }
        return string;
    }

    private static String _getString(String key) {
        // 1. Check system property
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }

        // 2. Check environment variable
        value = System.getenv(key);
        if (value != null) {
            return value;
        }

        // 3. Check populated properties
        value = appProperties.getProperty(key);
        if (value != null) {
            return value;
        }

        // 4. Log a warning if not found
        log.warn("Key '{}' not found in system properties, environment variables, or properties file.", key);
        return null;
    }

    public static Boolean getBoolean(String key) {
        return _getBoolean(key);
    }

    private static Boolean _getBoolean(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        // Only "true" or "false" in any case is accepted; "yes" or "1" logs an error and yields
        // null.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        log.error("Key '{}' is not a valid Boolean: {}", key, value);
        return null;
    }

    private static String toLinuxKey(String key) {
        if (key == null) {
            return null;
        }
        // toUpperCase uses the root locale, so the key is the same under any default locale.
        return key.toUpperCase(Locale.ROOT).replace('.', '_').replace('-', '_');
    }


    public static Number getNumber(String key) {
        return _getNumber(key);
    }

    private static Number _getNumber(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            // Any dot selects Double. Otherwise the value must fit in an int, so "3000000000"
            // yields null.
            if (value.contains(".")) {
                return Double.parseDouble(value);
            } else {
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            log.error("Key '{}' is not a valid Number: {}", key, value);
            return null;
        }
    }
}
