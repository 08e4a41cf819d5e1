/*
 * Provides the "Debugger" settings page for editing the application-wide debugger defaults held in
 * AussomDebuggerSettings. createComponent builds the form once and then calls reset to copy the
 * stored state into the fields. isModified compares each field with that state, and apply writes
 * the fields back into the same State object. isModified, apply and reset read the widget fields
 * directly, so createComponent must have run before any of them is called.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.FormBuilder;

import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

public final class AussomDebuggerConfigurable implements Configurable {

    private JPanel panel;
    private JComboBox<String> transportField;
    private JSpinner portField;
    private JCheckBox stopOnEntryField;
    private TextFieldWithBrowseButton dapLogField;

    @Override
    @Nls(capitalization = Nls.Capitalization.Title)
    public String getDisplayName() {
        return "Debugger";
    }

    @Override
    public @Nullable JComponent createComponent() {
        if (panel == null) {
            transportField = new JComboBox<>(new String[]{"STDIO", "TCP"});
            // The spinner accepts ports 1 to 65535, stepping by 1, and starts at 4711, the same
            // default as State.defaultPort.
            portField = new JSpinner(new SpinnerNumberModel(4711, 1, 65535, 1));
            // The "#" pattern shows the port without grouping separators, so 4711 appears as 4711
            // rather than 4,711.
            portField.setEditor(new JSpinner.NumberEditor(portField, "#"));

            stopOnEntryField = new JCheckBox("Pause at the first executable line before user code runs");

            dapLogField = new TextFieldWithBrowseButton();
            dapLogField.addBrowseFolderListener(null,
                    FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                            .withTitle("Select DAP Log File")
                            .withDescription("Every DAP JSON-RPC message will be appended to this file."));

            panel = FormBuilder.createFormBuilder()
                    .addLabeledComponent(new JBLabel("Default transport:"), transportField, 1, false)
                    .addLabeledComponent(new JBLabel("Default TCP port:"), portField, 1, false)
                    .addLabeledComponent(new JBLabel("Stop on entry:"), stopOnEntryField, 1, false)
                    .addLabeledComponent(new JBLabel("DAP log file:"), dapLogField, 1, false)
                    .addComponentFillVertically(new JPanel(), 0)
                    .getPanel();
            // Filling the fields from the stored state here means a freshly opened page shows
            // saved values and isModified starts out false.
            reset();
        }
        return panel;
    }

    @Override
    public boolean isModified() {
        final AussomDebuggerSettings.State s = AussomDebuggerSettings.getInstance().getState();
        if (!Objects.equals(transportField.getSelectedItem(), s.defaultTransport)) return true;
        if (((Number) portField.getValue()).intValue() != s.defaultPort) return true;
        if (stopOnEntryField.isSelected() != s.stopOnEntry) return true;
        // A null stored path counts as empty, so an empty text field matches a null dapLogFile and
        // does not report a change.
        return !Objects.equals(dapLogField.getText(), s.dapLogFile == null ? "" : s.dapLogFile);
    }

    @Override
    public void apply() {
        final AussomDebuggerSettings.State s = AussomDebuggerSettings.getInstance().getState();
        final Object sel = transportField.getSelectedItem();
        // If nothing is selected in the combo box, the transport falls back to "STDIO".
        s.defaultTransport = sel == null ? "STDIO" : sel.toString();
        s.defaultPort = ((Number) portField.getValue()).intValue();
        s.stopOnEntry = stopOnEntryField.isSelected();
        // The field text is stored as is, so clearing the field saves an empty string rather than
        // null.
        s.dapLogFile = dapLogField.getText();
    }

    @Override
    public void reset() {
        final AussomDebuggerSettings.State s = AussomDebuggerSettings.getInstance().getState();
        transportField.setSelectedItem(s.defaultTransport);
        portField.setValue(s.defaultPort);
        stopOnEntryField.setSelected(s.stopOnEntry);
        dapLogField.setText(s.dapLogFile == null ? "" : s.dapLogFile);
    }
}
