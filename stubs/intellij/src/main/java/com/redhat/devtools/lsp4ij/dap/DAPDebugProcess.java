// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;

/**
 * The debugger's side of one debug adapter session.
 */
public class DAPDebugProcess {

    private final Project project;
    private final XDebugSession session;

    public DAPDebugProcess(Project project, XDebugSession session) {
        this.project = project;
        this.session = session;
    }

    public Project getProject() {
        return project;
    }

    public XDebugSession getSession() {
        return session;
    }
}
