/*
 * Checks that ConfigLoader and AppConfig both read the config file in the application home, and
 * that ConfigLoader falls back to built-in defaults once the file is deleted. The test writes the
 * real config file, and each change to it is followed by ConfigLoader.reload before reading.
 */
package app.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.config2.ConfigLoader;
import app.elrivo.home.ElriVoHome;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void bothLoadersReadTheConfigFileOfTheHome() throws Exception {
        File file = ElriVoHome.getConfigFile();
        file.getParentFile().mkdirs();
        // Values are trimmed, a blank value counts as missing, and bad holds text that is not a
        // number.
        Files.writeString(file.toPath(), "cs3.host= 10.0.0.5 \ncs3.port=15731\nblank=  \nbad=x\n");

        ConfigLoader.reload();
        assertEquals("10.0.0.5", ConfigLoader.getString("cs3.host", "-"));
        assertEquals("-", ConfigLoader.getString("blank", "-"));
        assertEquals(15731, ConfigLoader.getRequiredInt("cs3.port"));
        assertThrows(IllegalStateException.class, () -> ConfigLoader.getRequiredInt("missing"));
        // The loaders differ on a bad number: ConfigLoader.getInt throws, while AppConfig.getInt
        // returns the default.
        assertThrows(NumberFormatException.class, () -> ConfigLoader.getInt("bad", 1));

        assertEquals("10.0.0.5", AppConfig.getString("cs3.host", null));
        assertEquals(7, AppConfig.getInt("bad", 7));
        // AppConfig writes to the same file, and ConfigLoader sees the new key after reload.
        AppConfig.setString("language", "de");
        ConfigLoader.reload();
        assertEquals("de", ConfigLoader.get("language"));

        Files.delete(file.toPath());
        ConfigLoader.reload();
        // Without the file a built-in default still exists for cs3.accesories, while cs3.host
        // falls back to the caller's default.
        assertEquals("/config/magnetartikel.cs2", ConfigLoader.get("cs3.accesories"));
        assertEquals("none", ConfigLoader.getString("cs3.host", "none"));
    }
}
