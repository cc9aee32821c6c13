/*
 * Holds application settings in one static Properties object that is loaded once when the class
 * initializes. The user config file from ElriVoHome is read if it exists; otherwise the bundled
 * classpath config.properties is read instead of it, not merged with it. Reads go through
 * getString, which getInt builds on, and setString updates memory and then rewrites the user file.
 */
package app.config;

import app.elrivo.home.ElriVoHome;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class AppConfig {

    private static final Logger logger = LogManager.getLogger(AppConfig.class);

    private static final String configResourceName = "config.properties";
    private static final Properties properties = new Properties();

    static {
        loadConfigFile();
    }

    private AppConfig() {
    }

    private static void loadConfigFile() {
        try {
            Path userConfigFile = ElriVoHome.getConfigFile().toPath();

            // When the user file exists the classpath defaults are never loaded, so keys missing
            // from it fall back only to the caller's default value.
            if (Files.exists(userConfigFile)) {
                try (InputStream input = Files.newInputStream(userConfigFile)) {
                    properties.load(input);
                    logger.info("[RK-CONFIG] loaded user config from {}", userConfigFile);
                }
            } else {
                logger.warn("[RK-CONFIG] user config.properties not found, loading defaults from classpath");

                try (InputStream input = AppConfig.class.getClassLoader().getResourceAsStream(configResourceName)) {
                    if (input == null) {
                        logger.warn("[RK-CONFIG] default config.properties not found on classpath");
                        return;
                    }

                    properties.load(input);
                    logger.info("[RK-CONFIG] loaded default config.properties from classpath");
                }
            }

        } catch (Exception ex) {
            // Any failure is only logged; properties stays empty or partly loaded, and the getters
            // then return their defaults.
            logger.error("[RK-CONFIG] failed to load config.properties", ex);
        }
    }

    public static String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);

        // Blank values count as missing; otherwise the value is trimmed, so " 8080 " reads as
        // "8080".
        if (value == null || value.isBlank()) {
            return defaultValue;
        }

        return value.trim();
    }

    public static void setString(String key, String value) {
        try {
            // The in-memory value is set before the write, so it stays in effect even when saving
            // fails; a null key or value makes setProperty throw, which is logged here like an I/O
            // error.
            properties.setProperty(key, value);

            Path configFile = ElriVoHome.getConfigFile().toPath();

            try (var out = Files.newOutputStream(configFile)) {
                // store writes every property held in memory, including those that came from the
                // classpath defaults, into the user file.
                properties.store(out, "ElriVo configuration");
            }

            logger.info("[RK-CONFIG] saved key={} value={}", key, value);

        } catch (Exception ex) {
            logger.error("[RK-CONFIG] failed to save config key={}", key, ex);
        }
    }

    public static int getInt(String key, int defaultValue) {
        try {
            String value = getString(key, null);

            if (value == null) {
                return defaultValue;
            }

            // Example: "42" gives 42, while "4x" throws NumberFormatException, which is caught, so
            // a warning is logged and the default is returned.
            return Integer.parseInt(value);

        } catch (Exception ex) {
            logger.warn("[RK-CONFIG] invalid int for key={}, using default={}", key, defaultValue);
            return defaultValue;
        }
    }
}
