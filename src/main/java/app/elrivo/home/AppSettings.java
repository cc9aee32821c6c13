/*
 * Keeps the program settings as Properties backed by the config file that ElriVoHome names. load()
 * reads the file into a new instance and save() writes all properties back; in between, the
 * getters and setters work only in memory. The typed getters fall back to defaults when a value is
 * missing or blank: 15731 for the CS3 port and 15471 for the ESU port.
 */
package app.elrivo.home;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Die Einstellungen aus der Konfigurationsdatei des ElriVo-Homeverzeichnisses. Jedes load() liest
 * die Datei neu; fehlt sie, sind alle Werte leer.
 */
public final class AppSettings {

    /**
     * These are the key names as stored in the file; renaming one hides values that were saved
     * under the old name.
     */
    private static final String COMMAND_STATION_TYPE = "commandstation.type";
    private static final String LANGUAGE = "language";
    private static final String CS3_HOST = "cs3.host";
    private static final String CS3_PORT = "cs3.port";
    private static final String ESU_HOST = "esu.host";
    private static final String ESU_PORT = "esu.port";

    private final File file;
    private final Properties properties = new Properties();

    private AppSettings(File file) {
        this.file = file;
    }

    /**
     * A missing file is not an error, and the settings simply start empty; an existing file that
     * cannot be read throws UncheckedIOException.
     */
    public static AppSettings load() {
        AppSettings settings = new AppSettings(ElriVoHome.getConfigFile());
        if (settings.file.isFile()) {
            try (InputStream in = Files.newInputStream(settings.file.toPath())) {
                settings.properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + settings.file, e);
            }
        }
        return settings;
    }

    /** Writes every value to the config file, creating its folder when needed. */
    public void save() {
        try {
            // The folder is created first, so the first save into a fresh home directory succeeds.
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                // Keys that load() read but this class does not know are still in the Properties,
                // so they are written back too.
                properties.store(out, "ElriVo configuration");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    public File getFile() {
        return file;
    }

    /** Configured once a command station type is stored (NONE included). */
    public boolean isConfigured() {
        // An empty string, which setValue stores for null, counts as not configured; the type
        // "NONE" counts as configured.
        String type = getValue(COMMAND_STATION_TYPE);
        return type != null && !type.isBlank();
    }

    private String getValue(String key) {
        return properties.getProperty(key);
    }

    public void setValue(String key, String value) {
        // Properties does not accept null values, so null is stored as "", and getValue then
        // returns "" rather than null.
        properties.setProperty(key, value == null ? "" : value);
    }

    public String getCommandStationType() {
        return getValue(COMMAND_STATION_TYPE);
    }

    public void setCommandStationType(String type) {
        setValue(COMMAND_STATION_TYPE, type);
    }

    public String getLanguage() {
        return getValue(LANGUAGE);
    }

    public void setLanguage(String language) {
        setValue(LANGUAGE, language);
    }

    public String getCs3Host() {
        return getValue(CS3_HOST);
    }

    public void setCs3Address(String host) {
        setValue(CS3_HOST, host);
    }

    public int getCs3Port() {
        return getInt(CS3_PORT, 15731);
    }

    public void setCs3Port(int port) {
        setValue(CS3_PORT, Integer.toString(port));
    }

    public String getEsuHost() {
        return getValue(ESU_HOST);
    }

    public int getEsuPort() {
        return getInt(ESU_PORT, 15471);
    }

    private int getInt(String key, int defaultValue) {
        String value = getValue(key);
        // A missing or blank value gives the default; otherwise the trimmed text is parsed, e.g. "
        // 15732 " gives 15732, and non-numeric text throws NumberFormatException.
        return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
    }
}
