/*
 * Binds a Swing form to an AussomServerRunConfiguration: createEditor builds every control and the
 * panel, resetEditorFrom copies stored settings into the controls, and applyEditorTo writes them
 * back. Path fields and the key are trimmed on apply, while JVM options are stored as typed. The
 * runtime combo holds RuntimeChoice entries whose first item, with an empty id, stands for the
 * project default; reloadRuntimeChoices rebuilds it from the registry and keeps the previous
 * choice by id. The test-file and include-reachable controls follow the test-mode checkbox through
 * updateTestFieldEnabledState. All controls are null until createEditor runs.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.configuration.EnvironmentVariablesComponent;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry;
import com.jalsalix.aussomintellijplugin.runtime.ServerRuntimeKind;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Settings panel for {@link AussomServerRunConfiguration}. Form fields:
 *
 * <ul>
 *   <li><b>Server config</b> — path to the manager's config.yaml.</li>
 *   <li><b>Apps dir</b> — path the {@code applications.yaml} manifest lives in.</li>
 *   <li><b>Lib dir</b> — optional library directory.</li>
 *   <li><b>Server jar</b> — path to a custom {@code aussom-server.jar} override.</li>
 *   <li><b>Runtime</b> — server runtime selection (defaults to project's default).</li>
 *   <li><b>JVM options</b>, <b>Encryption key</b>, env-vars, and the
 *       <b>Stop on first executable line</b> checkbox.</li>
 *   <li><b>Test mode</b>, <b>Test file</b> and <b>Include reachable tests</b>.</li>
 * </ul>
 */
public final class AussomServerRunConfigurationEditor
        extends SettingsEditor<AussomServerRunConfiguration> {

    /**
     * Label of the combo's first entry, which pairs with an empty id; applyEditorTo stores that
     * empty id, and selectRuntime maps it back to index 0.
     */
    private static final String PROJECT_DEFAULT_LABEL = "Project default";

    /**
     * Context for each file chooser and for the settings dialog opened from the "Manage
     * runtimes..." link.
     */
    private final Project project;

    /**
     * None of these controls exist until createEditor assigns them; updateTestFieldEnabledState
     * null-checks the test controls for that case.
     */
    private JPanel root;
    private TextFieldWithBrowseButton configFileField;
    private TextFieldWithBrowseButton appsDirField;
    private TextFieldWithBrowseButton libDirField;
    private TextFieldWithBrowseButton customJarField;
    private JBTextField jvmOptionsField;
    private JBTextField secureKeyField;
    private EnvironmentVariablesComponent envField;
    /**
     * Items are RuntimeChoice: the combo shows the label through toString, and the id is what gets
     * saved.
     */
    private JComboBox<RuntimeChoice> runtimeField;
    private JCheckBox stopOnEntryField;
    private JCheckBox testModeField;
    private TextFieldWithBrowseButton testFileField;
    private JCheckBox testAllField;

    public AussomServerRunConfigurationEditor(@NotNull Project project) {
        this.project = project;
    }

    @Override
    protected void resetEditorFrom(@NotNull AussomServerRunConfiguration cfg) {
        // Copies each stored value into its control; selectRuntime falls back to the
        // project-default entry when the stored id matches no listed runtime.
        configFileField.setText(cfg.getConfigFile());
        appsDirField.setText(cfg.getAppsDir());
        libDirField.setText(cfg.getLibDir());
        customJarField.setText(cfg.getCustomJarPath());
        jvmOptionsField.setText(cfg.getJvmOptions());
        secureKeyField.setText(cfg.getSecureKey());
        envField.setEnvData(cfg.getEnvData());
        selectRuntime(cfg.getRuntimeId());
        stopOnEntryField.setSelected(cfg.isStopOnEntry());
        testModeField.setSelected(cfg.isTestMode());
        testFileField.setText(cfg.getTestFile());
        testAllField.setSelected(cfg.isTestAll());
        // setSelected on a checkbox fires no ActionEvent, so the test-mode listener does not run
        // here and the test controls' enabled state has to be refreshed by hand after loading.
        updateTestFieldEnabledState();
    }

    @Override
    protected void applyEditorTo(@NotNull AussomServerRunConfiguration cfg) {
        // Path-like text is trimmed so leading or trailing spaces are not saved, e.g. "
        // /srv/config.yaml " becomes "/srv/config.yaml".
        cfg.setConfigFile(configFileField.getText().trim());
        cfg.setAppsDir(appsDirField.getText().trim());
        cfg.setLibDir(libDirField.getText().trim());
        cfg.setCustomJarPath(customJarField.getText().trim());
        cfg.setJvmOptions(jvmOptionsField.getText());
        cfg.setSecureKey(secureKeyField.getText().trim());
        cfg.setEnvData(envField.getEnvData());
        RuntimeChoice rc = (RuntimeChoice) runtimeField.getSelectedItem();
        // No selection or a null id is saved as "", the same value as the project-default entry,
        // so both load back to that entry.
        cfg.setRuntimeId(rc == null || rc.id == null ? "" : rc.id);
        cfg.setStopOnEntry(stopOnEntryField.isSelected());
        cfg.setTestMode(testModeField.isSelected());
        cfg.setTestFile(testFileField.getText().trim());
        cfg.setTestAll(testAllField.isSelected());
    }

    @NotNull
    @Override
    protected JComponent createEditor() {
        configFileField = new TextFieldWithBrowseButton();
        // Only files ending in yaml or yml are offered, compared without case, so CONFIG.YML
        // qualifies.
        configFileField.addBrowseFolderListener(project,
                FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                        .withFileFilter(vf ->
                                "yaml".equalsIgnoreCase(vf.getExtension())
                                        || "yml".equalsIgnoreCase(vf.getExtension()))
                        .withTitle("Select Aussom Server config.yaml"));

        appsDirField = new TextFieldWithBrowseButton();
        appsDirField.addBrowseFolderListener(project,
                FileChooserDescriptorFactory.createSingleFolderDescriptor()
                        .withTitle("Select Aussom Server Apps Directory"));

        libDirField = new TextFieldWithBrowseButton();
        libDirField.addBrowseFolderListener(project,
                FileChooserDescriptorFactory.createSingleFolderDescriptor()
                        .withTitle("Select Aussom Server Lib Directory (optional)"));

        customJarField = new TextFieldWithBrowseButton();
        // The flags allow single files, with jars chosen as plain files rather than browsed into,
        // and no folders; the filter then narrows the choice to the jar extension.
        customJarField.addBrowseFolderListener(project,
                new FileChooserDescriptor(true, false, true, true, false, false)
                        .withFileFilter(vf -> "jar".equalsIgnoreCase(vf.getExtension()))
                        .withTitle("Select aussom-server.jar"));

        jvmOptionsField = new JBTextField();
        secureKeyField = new JBTextField();
        envField = new EnvironmentVariablesComponent();

        runtimeField = new JComboBox<>();
        // On this first fill nothing is selected yet, so the project-default entry ends up
        // selected as the first item added.
        reloadRuntimeChoices();
        HyperlinkLabel runtimesLink = new HyperlinkLabel("Manage runtimes...");
        runtimesLink.addHyperlinkListener(e -> {
            ShowSettingsUtil.getInstance()
                    .showSettingsDialog(project, "Runtimes");
            // Runs after showSettingsDialog returns, so runtimes added or removed there appear,
            // while the earlier choice is kept when its id is still listed.
            reloadRuntimeChoices();
        });
        // The combo takes the remaining width and the link sits at its right, with an 8-pixel gap.
        JPanel runtimePanel = new JPanel(new BorderLayout(8, 0));
        runtimePanel.add(runtimeField, BorderLayout.CENTER);
        runtimePanel.add(runtimesLink, BorderLayout.EAST);

        stopOnEntryField = new JCheckBox("Pause at the first executable line (Debug only)");

        testModeField = new JCheckBox(
                "Run as tests (passes -t / -ta to the server; auto-detected for files with @Test and no main)");
        // A user click toggles the test-file and test-all controls at once.
        testModeField.addActionListener(e -> updateTestFieldEnabledState());

        testFileField = new TextFieldWithBrowseButton();
        testFileField.addBrowseFolderListener(project,
                FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                        .withFileFilter(vf -> AussomFileType.isAussomExtension(vf.getExtension()))
                        .withTitle("Select Test File"));

        testAllField = new JCheckBox("Include @Test classes reachable via include (-ta)");

        // Each labelled row uses a top inset of 1 with the label beside its control, not above;
        // the final empty panel fills leftover height so the rows stay at the top.
        root = FormBuilder.createFormBuilder()
                .addLabeledComponent(new JBLabel("Server config (config.yaml):"), configFileField, 1, false)
                .addLabeledComponent(new JBLabel("Apps directory:"), appsDirField, 1, false)
                .addLabeledComponent(new JBLabel("Lib directory (optional):"), libDirField, 1, false)
                .addLabeledComponent(new JBLabel("Server jar (override):"), customJarField, 1, false)
                .addLabeledComponent(new JBLabel("Runtime:"), runtimePanel, 1, false)
                .addLabeledComponent(new JBLabel("JVM options:"), jvmOptionsField, 1, false)
                .addLabeledComponent(new JBLabel("Encryption key (optional):"), secureKeyField, 1, false)
                .addLabeledComponent(envField.getLabel(), envField.getComponent(), 1, false)
                .addComponent(stopOnEntryField)
                .addComponent(testModeField)
                .addLabeledComponent(new JBLabel("Test file:"), testFileField, 1, false)
                .addComponent(testAllField)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
        // Test mode starts unchecked here, so the test controls start disabled.
        updateTestFieldEnabledState();
        return root;
    }

    /**
     * Test-only fields are enabled only while the {@link #testModeField}
     * checkbox is selected.
     */
    private void updateTestFieldEnabledState() {
        // A missing checkbox counts as unchecked, and missing test controls are skipped, so a call
        // before createEditor changes nothing.
        boolean test = testModeField != null && testModeField.isSelected();
        if (testFileField != null) testFileField.setEnabled(test);
        if (testAllField != null) testAllField.setEnabled(test);
    }

    /**
     * Rebuilds the list as the fixed project-default entry followed by each server-kind runtime
     * from the registry.
     */
    private void reloadRuntimeChoices() {
        // Captured before clearing, since removeAllItems also drops the selection.
        Object current = runtimeField.getSelectedItem();
        runtimeField.removeAllItems();
        runtimeField.addItem(new RuntimeChoice("", PROJECT_DEFAULT_LABEL));
        for (AussomRuntime r :
                AussomRuntimeRegistry.getInstance().getRuntimesByKind(ServerRuntimeKind.INSTANCE)) {
            runtimeField.addItem(new RuntimeChoice(r.id(), r.name()));
        }
        // When nothing was selected before, the selection stays on the first entry added.
        if (current instanceof RuntimeChoice) {
            // Reselects by id because the old RuntimeChoice objects were removed; if that runtime
            // is gone, selectRuntime falls back to index 0.
            selectRuntime(((RuntimeChoice) current).id);
        }
    }

    private void selectRuntime(String id) {
        for (int i = 0; i < runtimeField.getItemCount(); i++) {
            RuntimeChoice rc = runtimeField.getItemAt(i);
            // Null and "" count as equal, so a stored null id selects the project-default entry
            // whose id is "".
            if ((id == null ? "" : id).equals(rc.id == null ? "" : rc.id)) {
                runtimeField.setSelectedIndex(i);
                return;
            }
        }
        // With no match the first entry is chosen, which after reloadRuntimeChoices is the project
        // default; the count check covers an empty combo.
        if (runtimeField.getItemCount() > 0) {
            runtimeField.setSelectedIndex(0);
        }
    }

    /** Combo entry — bundles a runtime id (or empty string for project default) and a label. */
    private static final class RuntimeChoice {
        /**
         * Empty for the project-default entry, otherwise the runtime's id from the registry.
         */
        final String id;
        final String label;

        RuntimeChoice(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * The combo's default renderer shows toString, so the label is the visible text.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
