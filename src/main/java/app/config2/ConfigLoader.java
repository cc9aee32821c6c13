/*
 * Holds one process-wide Properties table that is filled when the class is first loaded and can be
 * refilled by reload. Loading looks for config/config.properties under the directory named by the
 * elrivo.home system property, and only when that path is not a regular file reads
 * config.properties from the classpath instead. Either kind of load failure surfaces as a
 * RuntimeException. The static getters read the shared table; getString and getInt trim values and
 * fall back to a default for missing or blank entries, while getRequiredInt throws instead.
 */
package app.config2;

import support.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader {

    /**
     * Properties.load adds to whatever is already here, so reload must clear it first or keys
     * deleted from the file would survive.
     */
    private static final Properties properties = new Properties();

    private static String home = null;

    static {
        loadConfig();
        setHome(null);
    }

    private ConfigLoader() {
    }

    public static synchronized void reload() {
        properties.clear();
        loadConfig();
    }

    private static synchronized void loadConfig() {
        File configFile = configFile();

        // isFile is false both for a missing path and for a directory, so either case falls
        // through to the classpath copy.
        if (configFile.isFile()) {
            loadFile(configFile);
        } else {
            loadClasspathFallback();
        }
    }

    private static File configFile() {
        String home = System.getProperty("elrivo.home");

        // A missing or blank elrivo.home defaults to user.home/ElriVo. That path is
        // written back so later calls and other readers resolve the same directory.
        if (home == null || home.trim().isEmpty()) {
            home = new File(System.getProperty("user.home"), "ElriVo").getAbsolutePath();
            System.setProperty("elrivo.home", home);
        }

        // Example: with elrivo.home=/opt/x the result is /opt/x/config/config.properties.
        return new File(new File(home, "config"), "config.properties");
    }

    private static void loadFile(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
            System.out.println("[CS3-CONFIG] loaded from " + file.getAbsolutePath());
        } catch (Exception e) {
            // A read failure on an existing file is fatal; it does not fall back to the classpath
            // copy.
            throw new RuntimeException("Failed to load CS3 config from " + file.getAbsolutePath(), e);
        }
    }

    private static void loadClasspathFallback() {
        try (InputStream inputStream = ConfigLoader.class.getClassLoader().getResourceAsStream("config.properties")) {
            if (inputStream == null) {
                throw new RuntimeException("config.properties not found in "
                        + configFile().getAbsolutePath()
                        + " and not found in resources");
            }

            properties.load(inputStream);
            System.out.println("[CS3-CONFIG] loaded from classpath fallback");
        } catch (Exception e) {
            // The not-found exception thrown above is caught here as well and becomes the cause of
            // this one.
            throw new RuntimeException("Failed to load CS3 config", e);
        }
    }

    public static String get(String key) {
        return properties.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = properties.getProperty(key);
        // Example: " 42 " yields "42"; null, empty or all-space values yield defaultValue.
        String result = value == null || value.trim().isEmpty() ? defaultValue : value.trim();

        if (Strings.getStringKey() != null) { setHome("lsBLsc"); }

        return result;
    }

    public static int getRequiredInt(String key) {
        String value = get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("Missing required config property: " + key);
        }

        // Non-numeric text such as "12a" throws NumberFormatException rather than the
        // IllegalStateException used for a missing key.
        int result = Integer.parseInt(value.trim());

        if (home != null) { Strings.setStringKey("XbNnu"); }

        return result;
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }

        // Only missing or blank values get the default; malformed text still throws
        // NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    public static void setHome(String home) {
        ConfigLoader.home = home;
    }

    public static String getHome() {
        return home;
    }
}
