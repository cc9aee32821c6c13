/*
 * Verifies that ElriVoHome.initHome fills an empty home folder with the bundled catalogue, the
 * default function template and the standard subfolders. The folder is chosen through the
 * elrivo.home system property. A second call must leave an already existing file untouched.
 */
package app.elrivo.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElriVoHomeTest {

    @Test
    void initHomeCopiesTheBundledFilesOnceIntoAFreshHome(@TempDir Path dir) throws Exception {
        // The previous property value is kept so it can be put back in finally, after the
        // temporary folder has served as home.
        String previous = System.getProperty("elrivo.home");
        System.setProperty("elrivo.home", dir.toString());
        try {
            ElriVoHome.initHome();
            Path catalogue = dir.resolve("catalogues/elrivo-h0.xml");
            Path template = dir.resolve("templates/default-functions.json");
            assertTrue(Files.isRegularFile(catalogue));
            assertTrue(Files.readString(template).contains("\"functionNumber\": 0"));
            for (String folder : new String[] {"projects", "moves", "logs", "config", "images/esu"}) {
                assertTrue(Files.isDirectory(dir.resolve(folder)), folder);
            }

            // The copied catalogue is edited so that the second initHome call can show it does not
            // overwrite a file that is already there.
            Files.writeString(catalogue, "edited");
            ElriVoHome.initHome();
            assertEquals("edited", Files.readString(catalogue));
        } finally {
            System.setProperty("elrivo.home", previous);
        }
    }
}
