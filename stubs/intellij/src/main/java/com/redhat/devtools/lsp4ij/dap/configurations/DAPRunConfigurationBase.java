// Stand-in for the host (LSP4IJ plug-in), written for this project from the plugin's calls.
package com.redhat.devtools.lsp4ij.dap.configurations;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.WriteExternalException;
import com.redhat.devtools.lsp4ij.dap.DAPDebugProcess;
import com.redhat.devtools.lsp4ij.dap.DebugMode;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptor;

import org.jdom.Element;

/**
 * A run configuration debugged through a debug adapter.
 */
public abstract class DAPRunConfigurationBase<T extends DAPRunConfigurationOptions> extends RunConfigurationBase<T> {

    protected DAPRunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    protected abstract DebugAdapterServerDefinition getDebugAdapterServer();

    public boolean canRun(String executorId) {
        return getDebugAdapterServer() != null;
    }

    /**
     * A state that makes the adapter's descriptor and starts a debug session with it; null when
     * the adapter is not registered.
     */
    @Override
    public RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
        DebugAdapterServerDefinition server = getDebugAdapterServer();
        if (server == null) {
            return null;
        }
        DebugAdapterDescriptor descriptor = server.getFactory().createDebugAdapterDescriptor(getOptions(), environment);
        return (ex, runner) -> {
            ProcessHandler handler = new DAPDebugProcess(getProject(), descriptor, getOptions()).start();
            return () -> handler;
        };
    }

    @Override
    public void writeExternal(Element element) throws WriteExternalException {
        super.writeExternal(element);
        T o = getOptions();
        JDOMExternalizerUtil.writeField(element, "file", o.getFile());
        JDOMExternalizerUtil.writeField(element, "workingDirectory", o.getWorkingDirectory());
        JDOMExternalizerUtil.writeField(element, "debugMode", o.getDebugMode().name());
        JDOMExternalizerUtil.writeField(element, "attachAddress", o.getAttachAddress());
        JDOMExternalizerUtil.writeField(element, "attachPort", o.getAttachPort());
        JDOMExternalizerUtil.writeField(element, "serverId", o.getServerId());
    }

    @Override
    public void readExternal(Element element) throws InvalidDataException {
        super.readExternal(element);
        T o = getOptions();
        o.setFile(JDOMExternalizerUtil.readField(element, "file"));
        o.setWorkingDirectory(JDOMExternalizerUtil.readField(element, "workingDirectory"));
        String mode = JDOMExternalizerUtil.readField(element, "debugMode");
        o.setDebugMode(mode == null ? DebugMode.LAUNCH : DebugMode.valueOf(mode));
        o.setAttachAddress(JDOMExternalizerUtil.readField(element, "attachAddress"));
        o.setAttachPort(JDOMExternalizerUtil.readField(element, "attachPort"));
        o.setServerId(JDOMExternalizerUtil.readField(element, "serverId"));
    }
}
