/*
 * Builds the Swing form for editing an Aussom CLI run configuration and copies values between that
 * form and the configuration. createEditor must run before the other methods, because it creates
 * every widget that resetEditorFrom, applyEditorTo and updateEnabledState read. resetEditorFrom
 * fills the widgets from the configuration and its DAP options, putting in the attach host and
 * port defaults when they are missing. applyEditorTo writes the widgets back, trimming paths, host
 * and port, and storing "" when no runtime id is chosen. Both radio buttons call
 * updateEnabledState, which turns the launch fields or the attach fields on or off.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry;
import com.jalsalix.aussomintellijplugin.runtime.CliRuntimeKind;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Settings-panel for {@link AussomCliRunConfiguration}, built by hand with
 * {@link FormBuilder}.
 *
 * <p>UI rules:
 * <ul>
 *   <li>Runtime dropdown lists every CLI runtime registered in the global
 *       {@link com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry}
 *       plus a "Project default" entry, stored as the runtime id {@code ""}.</li>
 *   <li>Attach-mode fields (host, port) are enabled only when attach is
 *       selected; launch-mode fields (script, args, cwd, env) only when
 *       launch is selected.</li>
 * </ul>
 */
public final class AussomCliRunConfigurationEditor extends SettingsEditor<AussomCliRunConfiguration> {

    private static final String PROJECT_DEFAULT_LABEL = "Project default";
    /**
     * These default attach values serve twice: createEditor uses them as the starting text of the
     * host and port fields, and resetEditorFrom falls back to them when the stored value is null
     * or empty.
     */
    private static final String DEFAULT_ATTACH_HOST = "127.0.0.1";
    private static final String DEFAULT_ATTACH_PORT = "4711";

    private final Project project;

    /**
     * Every widget field stays null until createEditor assigns it.
     */
    private JPanel root;
    private JBRadioButton launchMode;
    private JBRadioButton attachMode;
    private TextFieldWithBrowseButton scriptField;
    private JBTextField argsField;
    private TextFieldWithBrowseButton cwdField;
    private EnvironmentVariablesComponent envField;
    private JComboBox<RuntimeChoice> runtimeField;
    private JBTextField attachHostField;
    private JBTextField attachPortField;
    private JCheckBox stopOnEntryField;
    private JCheckBox testModeField;
    private TextFieldWithBrowseButton dapLogField;

    public AussomCliRunConfigurationEditor(@NotNull Project project) {
        this.project = project;
    }

    @Override
    protected void resetEditorFrom(@NotNull AussomCliRunConfiguration cfg) {
        // Script file, working directory, attach host and attach port live on the DAP options
        // object, while arguments, environment, runtime and the flags live on the configuration
        // itself.
        DAPRunConfigurationOptions opts = cfg.getDapOptions();
        boolean attach = cfg.isAttachMode();
        launchMode.setSelected(!attach);
        attachMode.setSelected(attach);

        scriptField.setText(nullToEmpty(opts.getFile()));
        argsField.setText(cfg.getProgramArguments());
        cwdField.setText(nullToEmpty(opts.getWorkingDirectory()));
        envField.setEnvData(cfg.getEnvData());

        selectRuntime(cfg.getRuntimeId());

        // A stored port of "" shows as 4711, not as a blank field, so resetting and then applying
        // writes the default back into the options.
        attachHostField.setText(orDefault(opts.getAttachAddress(), DEFAULT_ATTACH_HOST));
        attachPortField.setText(orDefault(opts.getAttachPort(), DEFAULT_ATTACH_PORT));

        stopOnEntryField.setSelected(cfg.isStopOnEntry());
        testModeField.setSelected(cfg.isTestMode());
        dapLogField.setText(cfg.getDapLogFile());

        // setSelected does not fire action listeners, so the enabled state must be refreshed here
        // or it would keep the previous mode's state.
        updateEnabledState();
    }

    @Override
    protected void applyEditorTo(@NotNull AussomCliRunConfiguration cfg) {
        DAPRunConfigurationOptions opts = cfg.getDapOptions();
        // Launch fields are still saved while attach mode is on, and the reverse, so switching
        // modes keeps both sets of values.
        cfg.setAttachMode(attachMode.isSelected());

        opts.setFile(scriptField.getText().trim());
        // Program arguments are not trimmed, unlike the path and address fields, so leading or
        // trailing spaces are kept.
        cfg.setProgramArguments(argsField.getText());
        opts.setWorkingDirectory(cwdField.getText().trim());
        cfg.setEnvData(envField.getEnvData());

        RuntimeChoice rc = (RuntimeChoice) runtimeField.getSelectedItem();
        // An empty combo or a choice with a null id is stored as "", the same id as the "Project
        // default" entry.
        cfg.setRuntimeId(rc == null || rc.id == null ? "" : rc.id);

        opts.setAttachAddress(attachHostField.getText().trim());
        opts.setAttachPort(attachPortField.getText().trim());

        cfg.setStopOnEntry(stopOnEntryField.isSelected());
        cfg.setTestMode(testModeField.isSelected());
        cfg.setDapLogFile(dapLogField.getText().trim());
    }

    @Override
    protected @NotNull JComponent createEditor() {
        launchMode = new JBRadioButton("Launch", true);
        attachMode = new JBRadioButton("Attach", false);
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(launchMode);
        modeGroup.add(attachMode);
        // Both buttons need the listener, because either click changes which set of fields is
        // editable.
        launchMode.addActionListener(e -> updateEnabledState());
        attachMode.addActionListener(e -> updateEnabledState());
        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        modePanel.add(launchMode);
        modePanel.add(attachMode);

        scriptField = new TextFieldWithBrowseButton();
        FileChooserDescriptor scriptDesc = FileChooserDescriptorFactory
                .createSingleFileNoJarsDescriptor()
                .withFileFilter(vf -> AussomFileType.isAussomExtension(vf.getExtension()))
                .withTitle("Select Aussom Script");
        // The file filter lets the chooser offer only files whose extension AussomFileType accepts
        // as Aussom.
        scriptField.addBrowseFolderListener(project, scriptDesc);

        argsField = new JBTextField();

        cwdField = new TextFieldWithBrowseButton();
        cwdField.addBrowseFolderListener(project,
                FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle("Select Working Directory"));

        envField = new EnvironmentVariablesComponent();

        runtimeField = new JComboBox<>();
        // runtimeField must exist before this call. Nothing is selected yet, so the call skips the
        // reselect step.
        reloadRuntimeChoices();
        HyperlinkLabel runtimesLink = new HyperlinkLabel("Manage runtimes…");
        runtimesLink.addHyperlinkListener(e -> {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, "Runtimes");
            // This runs once showSettingsDialog returns, so runtimes added or removed in that
            // dialog show up. The earlier selection is kept if its id still exists.
            reloadRuntimeChoices();
        });
        JPanel runtimePanel = new JPanel(new BorderLayout(8, 0));
        runtimePanel.add(runtimeField, BorderLayout.CENTER);
        runtimePanel.add(runtimesLink, BorderLayout.EAST);

        attachHostField = new JBTextField(DEFAULT_ATTACH_HOST);
        attachPortField = new JBTextField(DEFAULT_ATTACH_PORT);

        stopOnEntryField = new JCheckBox("Pause at the first executable line (Debug only)");
        testModeField = new JCheckBox("Run as tests (passes -t to the CLI; auto-detected for files with @Test and no main)");

        dapLogField = new TextFieldWithBrowseButton();
        dapLogField.addBrowseFolderListener(project,
                FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                        .withTitle("Select DAP Log File")
                        .withDescription("Every DAP message will be appended to this file."));

        // Rows appear top to bottom in this order. The trailing empty panel takes the spare
        // vertical space, which keeps the rows packed at the top.
        root = FormBuilder.createFormBuilder()
                .addLabeledComponent(new JBLabel("Mode:"), modePanel, 1, false)
                .addLabeledComponent(new JBLabel("Script file:"), scriptField, 1, false)
                .addLabeledComponent(new JBLabel("Program arguments:"), argsField, 1, false)
                .addLabeledComponent(new JBLabel("Working directory:"), cwdField, 1, false)
                .addLabeledComponent(envField.getLabel(), envField.getComponent(), 1, false)
                .addLabeledComponent(new JBLabel("Runtime:"), runtimePanel, 1, false)
                .addLabeledComponent(new JBLabel("Attach host:"), attachHostField, 1, false)
                .addLabeledComponent(new JBLabel("Attach port:"), attachPortField, 1, false)
                // Each checkbox gets its own unlabeled row.
                .addComponent(stopOnEntryField)
                .addComponent(testModeField)
                .addLabeledComponent(new JBLabel("DAP log file:"), dapLogField, 1, false)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();

        // Launch is selected by default, so this starts with the script, args, cwd and env fields
        // enabled and host and port disabled.
        updateEnabledState();
        return root;
    }

    /**
     * Only the launch and attach fields are toggled. Runtime, stop-on-entry, test mode and DAP log
     * stay enabled in both modes.
     */
    private void updateEnabledState() {
        boolean attach = attachMode.isSelected();
        scriptField.setEnabled(!attach);
        argsField.setEnabled(!attach);
        cwdField.setEnabled(!attach);
        envField.setEnabled(!attach);
        attachHostField.setEnabled(attach);
        attachPortField.setEnabled(attach);
    }

    private void reloadRuntimeChoices() {
        // The selection is read first, because removeAllItems clears it.
        Object current = runtimeField.getSelectedItem();
        runtimeField.removeAllItems();
        // "Project default" is always index 0 with id "", which is also the index that
        // selectRuntime falls back to.
        runtimeField.addItem(new RuntimeChoice("", PROJECT_DEFAULT_LABEL));
        for (AussomRuntime r : AussomRuntimeRegistry.getInstance().getRuntimesByKind(CliRuntimeKind.INSTANCE)) {
            runtimeField.addItem(new RuntimeChoice(r.id(), r.name()));
        }
        if (current instanceof RuntimeChoice) {
            selectRuntime(((RuntimeChoice) current).id);
        }
    }

    /**
     * Selects the item whose id equals the given one, treating null and "" as equal on both sides,
     * so a null runtime id picks "Project default". An id that is no longer registered, for
     * example a removed runtime, also lands on index 0. An empty combo is left unchanged.
     */
    private void selectRuntime(String id) {
        for (int i = 0; i < runtimeField.getItemCount(); i++) {
            RuntimeChoice rc = runtimeField.getItemAt(i);
            if ((id == null ? "" : id).equals(rc.id == null ? "" : rc.id)) {
                runtimeField.setSelectedIndex(i);
                return;
            }
        }
        if (runtimeField.getItemCount() > 0) {
            runtimeField.setSelectedIndex(0);
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Unlike nullToEmpty, this treats an empty string as missing too, so "" becomes the fallback.
     */
    private static String orDefault(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }

    /**
     * Pairs a stored runtime id with the text shown for it. The combo renders items through
     * toString, so the user sees the label while applyEditorTo reads the id.
     */
    private static final class RuntimeChoice {
        final String id;
        final String label;

        RuntimeChoice(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
