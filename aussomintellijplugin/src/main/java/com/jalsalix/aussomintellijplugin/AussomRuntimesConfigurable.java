/*
 * Edits a working copy of the runtime registry: a list of runtimes and a map from kind id to the
 * id of that kind's default runtime. createComponent loads this copy once and builds a table whose
 * model reads and writes both collections directly. The add, remove, detect and validate actions
 * change the same collections and fire table events so the table redraws. isModified compares the
 * copy with the registry, and apply writes it back by removing each registry runtime, adding the
 * working ones in order, then setting or clearing each known kind's default. reset reloads the
 * copy and discards unsaved edits.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntime;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeDiscovery;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeKind;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeRegistry;
import com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeVersion;
import com.jalsalix.aussomintellijplugin.runtime.CliRuntimeKind;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page that manages the set of configured Aussom runtimes and the per-kind default.
 */
public final class AussomRuntimesConfigurable implements Configurable {

    /**
     * Column indices shared by getColumnName, getColumnClass, isCellEditable, getValueAt,
     * setValueAt and configureColumns; getColumnCount returns 5, so adding a column means changing
     * that count too.
     */
    private static final int COL_NAME = 0;
    private static final int COL_KIND = 1;
    private static final int COL_PATH = 2;
    private static final int COL_VERSION = 3;
    private static final int COL_DEFAULT = 4;

    /**
     * Unsaved edits live here until apply; the table's row index is the index into this list,
     * because the model's row count is its size and getValueAt reads it by position.
     */
    private final List<AussomRuntime> workingRuntimes = new ArrayList<>();
    /**
     * Keyed by kind id, so each kind has at most one default; a missing key means the kind has no
     * default, and apply clears it in the registry.
     */
    private final Map<String, String> workingDefaults = new LinkedHashMap<>();

    private JComponent panel;
    private RuntimesTableModel model;
    private JBTable table;

    @Override
    public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
        return "Runtimes";
    }

    @Override
    public @Nullable JComponent createComponent() {
        // The panel is built only on the first call and reused afterwards; the copy is loaded
        // before the model exists so the first paint already shows the registry's contents.
        if (panel == null) {
            loadFromRegistry();
            model = new RuntimesTableModel();
            table = new JBTable(model);
            table.setPreferredScrollableViewportSize(JBUI.size(700, 200));
            table.setShowGrid(false);
            configureColumns(table);

            ToolbarDecorator decorator = ToolbarDecorator.createDecorator(table)
                    .setAddAction(button -> onAdd(button))
                    .setRemoveAction(button -> onRemove(button))
                    .addExtraAction(new DetectAction())
                    .addExtraAction(new ValidateAction());

            panel = decorator.createPanel();
        }
        return panel;
    }

    /**
     * Only Default, Version and Kind get width bounds, so Name and Path take whatever width is
     * left.
     */
    private void configureColumns(JBTable jbTable) {
        TableColumn def = jbTable.getColumnModel().getColumn(COL_DEFAULT);
        def.setMaxWidth(80);
        def.setMinWidth(60);
        TableColumn v = jbTable.getColumnModel().getColumn(COL_VERSION);
        v.setMaxWidth(140);
        v.setMinWidth(80);
        TableColumn k = jbTable.getColumnModel().getColumn(COL_KIND);
        k.setMaxWidth(160);
        k.setMinWidth(100);
    }

    @Override
    public boolean isModified() {
        AussomRuntimeRegistry registry = AussomRuntimeRegistry.getInstance();
        List<AussomRuntime> current = registry.getRuntimes();
        // Runtimes are compared by position, so the same runtimes in a different order still count
        // as a change.
        if (current.size() != workingRuntimes.size()) return true;
        for (int i = 0; i < current.size(); i++) {
            if (!Objects.equals(current.get(i), workingRuntimes.get(i))) return true;
        }
        // Only kinds in KNOWN_KINDS are compared, matching the kinds that apply and
        // loadFromRegistry handle.
        for (AussomRuntimeKind kind : AussomRuntimeRegistry.KNOWN_KINDS) {
            String regDefault = registry.getDefault(kind);
            String workingDefault = workingDefaults.get(kind.id());
            if (!Objects.equals(regDefault, workingDefault)) return true;
        }
        return false;
    }

    @Override
    public void apply() throws ConfigurationException {
        AussomRuntimeRegistry registry = AussomRuntimeRegistry.getInstance();
        // Replace the registry's contents with the working set.
        for (AussomRuntime existing : new ArrayList<>(registry.getRuntimes())) {
            registry.removeRuntime(existing.id());
        }
        // Runtimes are added back in working order, so list order is kept and the index-based
        // check in isModified then sees no difference.
        for (AussomRuntime r : workingRuntimes) {
            registry.addRuntime(r);
        }
        for (AussomRuntimeKind kind : AussomRuntimeRegistry.KNOWN_KINDS) {
            String def = workingDefaults.get(kind.id());
            if (def == null) {
                registry.clearDefault(kind);
            } else {
                registry.setDefault(kind, def);
            }
        }
    }

    /**
     * Reloading refreshes the data even before any component exists; the table event is fired only
     * once a model has been built.
     */
    @Override
    public void reset() {
        loadFromRegistry();
        if (model != null) {
            model.fireTableDataChanged();
        }
    }

    private void loadFromRegistry() {
        AussomRuntimeRegistry registry = AussomRuntimeRegistry.getInstance();
        workingRuntimes.clear();
        workingRuntimes.addAll(registry.getRuntimes());
        workingDefaults.clear();
        for (AussomRuntimeKind kind : AussomRuntimeRegistry.KNOWN_KINDS) {
            String def = registry.getDefault(kind);
            if (def != null) workingDefaults.put(kind.id(), def);
        }
    }

    /**
     * Manual adds always use the CLI kind. The picked file is run with the kind's version flag,
     * and a null result shows an error and adds nothing. Otherwise a new entry with a random UUID
     * and a name of the form "aussom <version> (<path>)" is appended to the end of the list.
     */
    private void onAdd(@NotNull AnActionButton b) {
        AussomRuntimeKind kind = CliRuntimeKind.INSTANCE;
        FileChooserDescriptor desc = new FileChooserDescriptor(
                /*chooseFiles*/ true,
                /*chooseFolders*/ false,
                /*chooseJars*/ false,
                /*chooseJarsAsFiles*/ false,
                /*chooseJarContents*/ false,
                /*chooseMultiple*/ false)
                .withTitle("Select Aussom Executable")
                .withDescription("Pick the " + kind.displayName() + " executable to register.");
        VirtualFile chosen = FileChooser.chooseFile(desc, null, null);
        if (chosen == null) return;
        Path path = Paths.get(chosen.getPath());
        String version = AussomRuntimeDiscovery.probeVersion(path, kind.versionFlag());
        if (version == null) {
            Messages.showErrorDialog(
                    "Could not run '" + path + "' as a " + kind.displayName() + ".",
                    "Aussom Runtime");
            return;
        }
        AussomRuntime runtime = new AussomRuntime(
                UUID.randomUUID().toString(),
                "aussom " + version + " (" + path + ")",
                kind,
                path.toString(),
                version,
                /*autoDiscovered*/ false,
                /*accepted*/ false);
        workingRuntimes.add(runtime);
        // The new runtime becomes the default only when its kind has none yet, so an existing
        // choice is never overridden.
        if (!workingDefaults.containsKey(kind.id())) {
            workingDefaults.put(kind.id(), runtime.id());
        }
        // The runtime was appended, so its row is the last index; with three runtimes already
        // present it lands at row 3.
        int row = workingRuntimes.size() - 1;
        model.fireTableRowsInserted(row, row);
    }

    private void onRemove(@NotNull AnActionButton b) {
        // getSelectedRow returns -1 when nothing is selected, and the bounds check makes the
        // remove a no-op in that case.
        int row = table.getSelectedRow();
        if (row < 0 || row >= workingRuntimes.size()) return;
        AussomRuntime removed = workingRuntimes.remove(row);
        String kindId = removed.kind().id();
        // When the removed runtime was its kind's default, the first remaining runtime of that
        // kind in list order is promoted. For example, removing default A from [A(cli), B(other),
        // C(cli)] makes C the default; if no runtime of that kind remains, the kind is left
        // without a default.
        if (Objects.equals(workingDefaults.get(kindId), removed.id())) {
            workingDefaults.remove(kindId);
            // Promote the next runtime of the same kind to default, if any.
            for (AussomRuntime r : workingRuntimes) {
                if (r.kind().id().equals(kindId)) {
                    workingDefaults.put(kindId, r.id());
                    break;
                }
            }
        }
        model.fireTableRowsDeleted(row, row);
    }

    /**
     * New candidates are appended; the first one found for a kind with no default becomes its
     * default. Any path-based skipping relies on the set passed to discovery.
     */
    private void onDetect() {
        // Re-run discovery, merging into the working list: add anything not already
        // present (by path).
        java.util.Set<String> knownPaths = new java.util.HashSet<>();
        for (AussomRuntime r : workingRuntimes) {
            // Paths are lowercased, so two entries that differ only in letter case count as the
            // same executable.
            knownPaths.add(r.executablePath().toLowerCase());
        }
        int added = 0;
        for (AussomRuntimeKind kind : AussomRuntimeRegistry.KNOWN_KINDS) {
            List<AussomRuntime> finds = AussomRuntimeDiscovery.discoverCandidates(kind, knownPaths);
            for (AussomRuntime r : finds) {
                workingRuntimes.add(r);
                if (!workingDefaults.containsKey(r.kind().id())) {
                    workingDefaults.put(r.kind().id(), r.id());
                }
                // Each found path joins the set before the next kind is scanned, so the set passed
                // for later kinds includes runtimes found for earlier ones.
                knownPaths.add(r.executablePath().toLowerCase());
                added++;
            }
        }
        // Rows may have been appended across several kinds, so the whole table is refreshed; the
        // info message appears only when nothing was added.
        if (added > 0) {
            model.fireTableDataChanged();
        } else {
            Messages.showInfoMessage(
                    "No new Aussom runtimes were found in the standard install locations.",
                    "Aussom Runtimes");
        }
    }

    /**
     * Runs the selected runtime's executable again with its kind's version flag and stores the
     * result. A null result shows an error and leaves the entry unchanged; otherwise a copy of the
     * record, equal except for the version, replaces it in the same row.
     */
    private void onValidate() {
        int row = table.getSelectedRow();
        if (row < 0 || row >= workingRuntimes.size()) return;
        AussomRuntime current = workingRuntimes.get(row);
        Path path = Paths.get(current.executablePath());
        String newVersion = AussomRuntimeDiscovery.probeVersion(path, current.kind().versionFlag());
        if (newVersion == null) {
            Messages.showErrorDialog(
                    "Could not read the version from '" + path + "'.",
                    "Validate Runtime");
            return;
        }
        AussomRuntime updated = new AussomRuntime(
                current.id(), current.name(), current.kind(), current.executablePath(),
                newVersion, current.autoDiscovered(), current.accepted());
        workingRuntimes.set(row, updated);
        model.fireTableRowsUpdated(row, row);
        // The check runs after the new version is stored, so a version below the kind's minimum is
        // still kept and only a warning is shown.
        if (!com.jalsalix.aussomintellijplugin.runtime.AussomRuntimeVersion.isAtLeast(newVersion, current.kind().minVersion())) {
            Messages.showWarningDialog(
                    "Version " + newVersion + " is below the minimum "
                            + current.kind().minVersion() + " required for DAP debugging.",
                    "Validate Runtime");
        }
    }

    /**
     * Holds no data of its own; every call reads or writes the outer workingRuntimes and
     * workingDefaults, so those lists must be changed before firing the matching event.
     */
    private final class RuntimesTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return workingRuntimes.size();
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case COL_NAME: return "Name";
                case COL_KIND: return "Kind";
                case COL_PATH: return "Path";
                case COL_VERSION: return "Version";
                case COL_DEFAULT: return "Default";
                default: return "";
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Boolean for Default makes the table render and edit that column as a checkbox.
            return column == COL_DEFAULT ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only Name and Default can be edited; kind, path and version change only through the
            // actions.
            return column == COL_NAME || column == COL_DEFAULT;
        }

        @Override
        public Object getValueAt(int row, int column) {
            AussomRuntime r = workingRuntimes.get(row);
            switch (column) {
                case COL_NAME: return r.name();
                case COL_KIND: return r.kind().displayName();
                case COL_PATH: return r.executablePath();
                // A runtime with no recorded version shows an empty cell.
                case COL_VERSION: return r.version() == null ? "" : r.version();
                // True only for the runtime whose id is stored for its kind, so within one kind at
                // most one row is checked.
                case COL_DEFAULT: return Objects.equals(workingDefaults.get(r.kind().id()), r.id());
                default: return "";
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            AussomRuntime r = workingRuntimes.get(row);
            if (column == COL_NAME) {
                // Null or blank input is ignored, so the previous name stays; other input is
                // trimmed and stored in a rebuilt record with the same id.
                String name = value == null ? "" : value.toString().trim();
                if (name.isEmpty()) return;
                workingRuntimes.set(row, new AussomRuntime(
                        r.id(), name, r.kind(), r.executablePath(), r.version(),
                        r.autoDiscovered(), r.accepted()));
                fireTableCellUpdated(row, column);
            } else if (column == COL_DEFAULT) {
                boolean newVal = Boolean.TRUE.equals(value);
                String kindId = r.kind().id();
                // Checking a row replaces any other default of that kind. Unchecking removes the
                // entry only if this row is the current default, leaving the kind with no default.
                if (newVal) {
                    workingDefaults.put(kindId, r.id());
                } else if (Objects.equals(workingDefaults.get(kindId), r.id())) {
                    workingDefaults.remove(kindId);
                }
                // Changing a default can uncheck another row of the same kind, so the whole table
                // is refreshed instead of one cell.
                fireTableDataChanged();
            }
        }
    }

    /**
     * Toolbar button that starts discovery; it does not override update, so its enabled state is
     * not tied to the selection.
     */
    private final class DetectAction extends AnAction {
        DetectAction() {
            super("Detect", "Re-scan standard install locations", AllIcons.Actions.Refresh);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            onDetect();
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.BGT;
        }
    }

    private final class ValidateAction extends AnAction {
        ValidateAction() {
            super("Validate", "Re-read --version from the selected runtime", AllIcons.Actions.CheckOut);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            onValidate();
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // update reads the table's selection, which only the UI thread may touch.
            return ActionUpdateThread.EDT;
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            // The table is null until createComponent runs; the button is enabled only while a row
            // is selected, which onValidate needs.
            e.getPresentation().setEnabled(table != null && table.getSelectedRow() >= 0);
        }
    }
}
