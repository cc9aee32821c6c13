/*
 * Modal dialog that collects the first-run settings. The constructor lays out the form, wires OK
 * to confirm() and Cancel to dispose(), and uses updateFields() to tie whether the address and
 * port fields are enabled to the chosen type. confirm() validates only for CS3, keeps the parsed
 * port in cs3Port, and sets confirmed before closing. Callers read the getters after the modal
 * dialog returns, and isConfirmed() tells OK apart from Cancel or a closed window.
 */
package app.elrivo.home;

import app.locale.Language;
import app.locale.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal setup shown on the first start: command station type, language and, for a CS3, its
 * address and port. OK keeps the dialog open with a message while the CS3 values are not usable.
 */
public class FirstRunDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * "CS3" is matched literally in updateFields and confirm, so that entry's text must not
     * change.
     */
    private final JComboBox<String> typeCombo = new JComboBox<>(new String[] {"CS3", "ESU", "NONE"});
    private final JComboBox<Language> languageCombo = new JComboBox<>(Language.values());
    private final JTextField addressField = new JTextField(16);
    /**
     * The field starts at 15731, the same value AppSettings uses as its default CS3 port.
     */
    private final JTextField portField = new JTextField("15731", 6);
    /**
     * A single space gives the label its text height when pack() runs, so a later error message
     * does not need extra room.
     */
    private final JLabel errorLabel = new JLabel(" ");
    private boolean confirmed;
    private int cs3Port;

    public FirstRunDialog(Frame owner) {
        super(owner, Messages.get("firstRun.title"), true);
        typeCombo.setName("commandStationType");
        addressField.setName("cs3Address");
        portField.setName("cs3Port");
        errorLabel.setName("error");
        errorLabel.setForeground(Color.RED);

        // GridLayout with 0 rows and 2 columns takes any number of rows, so each label pairs with
        // its field row by row.
        JPanel fields = new JPanel(new GridLayout(0, 2, 8, 8));
        fields.add(new JLabel(Messages.get("firstRun.commandStation")));
        fields.add(typeCombo);
        fields.add(new JLabel(Messages.get("firstRun.language")));
        fields.add(languageCombo);
        fields.add(new JLabel(Messages.get("firstRun.cs3Address")));
        fields.add(addressField);
        fields.add(new JLabel(Messages.get("firstRun.cs3Port")));
        fields.add(portField);
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));

        JButton ok = new JButton(Messages.get("firstRun.ok"));
        ok.addActionListener(e -> confirm());
        JButton cancel = new JButton(Messages.get("firstRun.cancel"));
        // Cancel only closes the dialog; confirmed stays false.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(errorLabel, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        errorLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 0, 12));
        typeCombo.addActionListener(e -> updateFields());
        // This is called once here so the initial selection, "CS3", sets the fields' state before
        // any change event occurs.
        updateFields();

        setLayout(new BorderLayout());
        add(fields, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        // Enter in any field triggers OK and therefore confirm().
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    private void updateFields() {
        boolean cs3 = "CS3".equals(getCommandStationType());
        addressField.setEnabled(cs3);
        portField.setEnabled(cs3);
    }

    private void confirm() {
        if ("CS3".equals(getCommandStationType())) {
            // The address is trimmed, so an address made only of spaces counts as empty.
            if (getCs3Address().isEmpty()) {
                errorLabel.setText(Messages.get("firstRun.error.address"));
                return;
            }
            try {
                cs3Port = Integer.parseInt(portField.getText().trim());
            } catch (NumberFormatException e) {
                // Text that is not a number is mapped to 0, so the range check below rejects it
                // with the port message; e.g. "abc" gives 0 and an error, while "15731" passes.
                cs3Port = 0;
            }
            // Outside the TCP port range 1 to 65535 the dialog stays open and shows the error.
            if (cs3Port < 1 || cs3Port > 65535) {
                errorLabel.setText(Messages.get("firstRun.error.port"));
                return;
            }
        }
        // ESU and NONE skip all checks, so getCs3Port is meaningful only when the type is CS3.
        confirmed = true;
        dispose();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getCommandStationType() {
        return (String) typeCombo.getSelectedItem();
    }

    /** The code of the chosen language, e.g. "de". */
    public String getLanguage() {
        return ((Language) languageCombo.getSelectedItem()).getCode();
    }

    public String getCs3Address() {
        return addressField.getText().trim();
    }

    /**
     * This returns the port parsed at the last CS3 confirm, not the field's current text.
     */
    public int getCs3Port() {
        return cs3Port;
    }
}
