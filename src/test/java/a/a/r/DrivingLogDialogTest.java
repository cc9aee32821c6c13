/*
 * Drives the driving log dialog through its Swing components to check live filtering by action and
 * originator. It also checks copying the filtered rows to the clipboard, clearing the shared log
 * and reusing one open dialog. DrivingLog is a shared singleton, so the test empties it first and
 * calls flush after logging and before reading the table.
 */
package a.a.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.Swing.click;
import static testutil.Swing.find;
import static testutil.Swing.flush;
import static testutil.Swing.onEdt;

import app.monitor.DrivingLog;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class DrivingLogDialogTest {

    @Test
    @SuppressWarnings("rawtypes")
    void filtersClearsAndCopiesTheDrivingLog() throws Exception {
        // The singleton may still hold entries from other tests, so it is cleared before counting
        // rows.
        DrivingLog log = DrivingLog.getInstance();
        log.clear();
        log.log("Train 1", "MOVE", "start");
        log.log("Train 2", "STOP", "halt");
        flush();
        // Two entries are logged before opening and two after, and the table shows all 4, so later
        // entries reach an already open dialog.
        DrivingLogDialog dialog = onEdt(() -> DrivingLogDialog.openShared(null));
        log.log("Train 1", "STOP", "arrived");
        log.log("Train 3", "SWITCH", "W1");
        flush();
        JTable table = find(dialog, JTable.class).get(0);
        assertEquals(4, table.getRowCount());

        // The combo boxes are found by position: the action box is the component right after the
        // Action: label in the same parent.
        JLabel actionLabel = find(dialog, JLabel.class).stream()
                .filter(l -> "Action:".equals(l.getText())).findFirst().orElseThrow();
        List<Component> bar = Arrays.asList(actionLabel.getParent().getComponents());
        JComboBox action = (JComboBox) bar.get(bar.indexOf(actionLabel) + 1);
        // The other combo box is the originator, confirmed by the label just before it.
        JComboBox originator = find(dialog, JComboBox.class).stream().filter(c -> c != action).findFirst().orElseThrow();
        assertEquals("Originator:", ((JLabel) bar.get(bar.indexOf(originator) - 1)).getText());

        // Filters combine: STOP leaves 2 rows, and adding Train 1 leaves only the arrived entry.
        onEdt(() -> { action.setSelectedItem("STOP"); return null; });
        assertEquals(2, table.getRowCount());
        onEdt(() -> { originator.setSelectedItem("Train 1"); return null; });
        assertEquals(1, table.getRowCount());
        assertEquals("Action", table.getColumnName(2));
        assertEquals("STOP", table.getValueAt(0, 2));
        assertEquals("Originator", table.getColumnName(3));
        assertEquals("Train 1", table.getValueAt(0, 3));

        // Copy puts only the filtered rows on the system clipboard as a padded text table, so the
        // hidden halt entry is absent.
        click(dialog, "Copy");
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.contains("| STOP         | Train 1"));
        assertTrue(copied.contains("arrived"));
        assertFalse(copied.contains("halt"));

        // Clear empties the shared log itself, not just the table, and resets the action filter to
        // ALL.
        click(dialog, "Clear");
        flush();
        assertEquals(0, table.getRowCount());
        assertEquals(List.of(), log.getEntries());
        assertEquals("ALL", action.getSelectedItem());

        // openShared returns the already open dialog instead of a new one, and Close leaves it no
        // longer displayable.
        assertSame(dialog, onEdt(() -> DrivingLogDialog.openShared(null)));
        click(dialog, "Close");
        assertFalse(dialog.isDisplayable());
    }
}
