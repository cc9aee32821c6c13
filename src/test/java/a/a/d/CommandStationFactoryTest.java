/*
 * Checks how CommandStationFactory.createFromConfig reacts to saved settings. configure loads
 * AppSettings, sets the station type, CS3 address, ESU host and port, and the locomotive URL, then
 * saves them, and createFromConfig reads them back. Each configure call replaces the previous
 * values, so the four cases must run in sequence.
 */
package a.a.d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.elrivo.home.AppSettings;

import org.junit.jupiter.api.Test;

import testutil.Stubs;

class CommandStationFactoryTest {

    private static void configure(String type, String host, String locomotiveUrl) {
        AppSettings settings = AppSettings.load();
        settings.setCommandStationType(type);
        settings.setCs3Address(host);
        settings.setValue("esu.host", host);
        settings.setValue("esu.port", "15471");
        settings.setValue("cs3.locomotive", locomotiveUrl);
        settings.save();
    }

    @Test
    void failsForAnUnreachableStationAndForTypesItCannotCreate() throws Exception {
        int closed = Stubs.freePort();
        // The type is padded and in lower case, yet the message check shows it still reaches the
        // CS3 path.
        configure(" cs3 ", "127.0.0.1", "http://127.0.0.1:" + closed + "/config/lokomotive.cs2");
        Exception unreachable = assertThrows(Exception.class, CommandStationFactory::createFromConfig);
        assertTrue(unreachable.getMessage().contains("CS3 127.0.0.1"), unreachable.getMessage());

        configure("NONE", "127.0.0.1", "");
        assertEquals("No command station configured.",
                assertThrows(IllegalStateException.class, CommandStationFactory::createFromConfig).getMessage());
        configure("ESU", "127.0.0.1", "");
        // ESU is recognised but not created, and its message ends with the host and the port saved
        // by configure.
        assertTrue(assertThrows(UnsupportedOperationException.class, CommandStationFactory::createFromConfig)
                .getMessage().endsWith("host=127.0.0.1 port=15471"));
        // A blank type fails with the same exception type as NONE, but its message is not checked.
        configure(" ", "127.0.0.1", "");
        assertThrows(IllegalStateException.class, CommandStationFactory::createFromConfig);
    }
}
