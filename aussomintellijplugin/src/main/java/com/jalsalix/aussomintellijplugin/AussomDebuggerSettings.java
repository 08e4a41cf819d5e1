/*
 * Holds the debugger launch defaults as one application-level service that the platform persists
 * to aussom-debugger.xml. getInstance looks up the service, and getState returns the live State
 * object that the settings page reads and changes directly.
 */
package com.jalsalix.aussomintellijplugin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;

/**
 * Application-level default launch options for the Aussom debugger.
 */
@com.intellij.openapi.components.State(name = "AussomDebuggerSettings", storages = @Storage("aussom-debugger.xml"))
@Service(Service.Level.APP)
public final class AussomDebuggerSettings implements PersistentStateComponent<AussomDebuggerSettings.State> {

    public static AussomDebuggerSettings getInstance() {
        return ApplicationManager.getApplication().getService(AussomDebuggerSettings.class);
    }

    public static final class State {
        public String defaultTransport = "STDIO"; // or TCP
        public int defaultPort = 4711;
        public boolean stopOnEntry = false;
        public String dapLogFile = "";
    }

    /**
     * Starts with the field defaults until the platform calls loadState with saved values.
     */
    private State state = new State();

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void loadState(@NotNull State s) {
        // The loaded object replaces the current one entirely, so any earlier reference to the old
        // State stops reflecting the settings.
        this.state = s;
    }
}
