/*
 * Covers the first-run setup. AppSettings must write the station type, language, address and port
 * to the home config file, so that a fresh load and ConfigLoader both see them. FirstRunDialog
 * must refuse to confirm until the address is non-empty and the port lies in 1 to 65535. The
 * dialog's fields are found by component name and changed on the event thread.
 */
package app.elrivo.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.Swing.click;
import static testutil.Swing.find;
import static testutil.Swing.onEdt;

import app.config2.ConfigLoader;
import app.locale.Language;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class FirstRunSetupTest {

    @Test
    void settingsKeepTheFirstRunKeys() {
        // Settings are saved and then loaded again, so each getter below proves a round trip
        // through the file.
        AppSettings settings = AppSettings.load();
        settings.setCommandStationType("CS3");
        settings.setLanguage("de");
        settings.setCs3Address("127.0.0.1");
        settings.setCs3Port(15732);
        settings.setValue("cs3.accesories", "/config/magnetartikel.cs2");
        settings.save();

        AppSettings loaded = AppSettings.load();
        assertTrue(loaded.isConfigured());
        assertEquals("CS3", loaded.getCommandStationType());
        assertEquals("de", loaded.getLanguage());
        assertEquals("127.0.0.1", loaded.getCs3Host());
        assertEquals(15732, loaded.getCs3Port());
        // The settings live in the config file of the home folder.
        assertEquals(ElriVoHome.getConfigFile(), loaded.getFile());
        // ConfigLoader reads the same file, so it is reloaded after the save. The address set
        // through setCs3Address comes back under the cs3.host key.
        ConfigLoader.reload();
        assertEquals("/config/magnetartikel.cs2", ConfigLoader.get("cs3.accesories"));
        assertEquals("127.0.0.1", ConfigLoader.get("cs3.host"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dialogRefusesAnEmptyAddressOrABadPort() throws Exception {
        // The dialog is built on the event thread. The testutil.Swing helpers then search its
        // content pane by component type.
        FirstRunDialog dialog = onEdt(() -> new FirstRunDialog(null));
        List<JTextField> fields = find(dialog.getContentPane(), JTextField.class);
        JTextField address = fields.stream().filter(f -> "cs3Address".equals(f.getName())).findFirst().orElseThrow();
        JTextField port = fields.stream().filter(f -> "cs3Port".equals(f.getName())).findFirst().orElseThrow();
        JLabel error = find(dialog.getContentPane(), JLabel.class).stream()
                .filter(l -> "error".equals(l.getName())).findFirst().orElseThrow();
        // The port field starts filled with 15731, while the address field starts empty.
        assertEquals("15731", port.getText());

        // With the address empty, OK leaves the dialog unconfirmed and shows the address message.
        click(dialog, "OK");
        assertFalse(dialog.isConfirmed());
        assertEquals("Please enter the address of the CS3.", error.getText());

        // Spaces around the address are trimmed, as the getter later shows. Port 70000 is above
        // 65535, so OK is refused again with the port message.
        onEdt(() -> { address.setText(" 127.0.0.1 "); port.setText("70000"); return null; });
        click(dialog, "OK");
        assertFalse(dialog.isConfirmed());
        assertEquals("The CS3 port must be a number from 1 to 65535.", error.getText());

        onEdt(() -> { port.setText("15731"); return null; });
        // The second combo box of the dialog is the language choice; selecting DUTCH yields the
        // code nl.
        find(dialog.getContentPane(), JComboBox.class).get(1).setSelectedItem(Language.DUTCH);
        click(dialog, "OK");
        assertTrue(dialog.isConfirmed());
        assertEquals("127.0.0.1", dialog.getCs3Address());
        assertEquals(15731, dialog.getCs3Port());
        assertEquals("nl", dialog.getLanguage());
        assertEquals("CS3", dialog.getCommandStationType());
    }
}
