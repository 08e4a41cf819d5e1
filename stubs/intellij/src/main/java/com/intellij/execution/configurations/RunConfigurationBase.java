// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;

/**
 * Base class of run configurations: project, factory, name and an options object of the
 * factory's options class.
 */
public abstract class RunConfigurationBase<T extends RunConfigurationOptions> implements RunConfiguration {

    private final Project project;
    private final ConfigurationFactory factory;
    private final T options;
    private String name;

    @SuppressWarnings("unchecked")
    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.factory = factory;
        this.name = name;
        try {
            this.options = (T) factory.getOptionsClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public ConfigurationFactory getFactory() {
        return factory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    protected T getOptions() {
        return options;
    }

    /**
     * Only the name is written here, and readExternal reads only it back; IntelliJ also serializes
     * the options state into the element.
     */
    public void writeExternal(Element element) throws WriteExternalException {
        element.setAttribute("name", name == null ? "" : name);
    }

    public void readExternal(Element element) throws InvalidDataException {
        String stored = element.getAttributeValue("name");
        if (stored != null) {
            name = stored;
        }
    }
}
