// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * The environment variables of a run and whether the host's own environment is passed too.
 */
public final class EnvironmentVariablesData {

    public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Map.of(), true);

    private final Map<String, String> envs;
    private final boolean passParentEnvs;

    private EnvironmentVariablesData(Map<String, String> envs, boolean passParentEnvs) {
        // Map.copyOf keeps no order, so variables may come back in another order than given;
        // IntelliJ keeps their order.
        this.envs = Map.copyOf(envs);
        this.passParentEnvs = passParentEnvs;
    }

    public static EnvironmentVariablesData create(Map<String, String> envs, boolean passParentEnvs) {
        return new EnvironmentVariablesData(envs, passParentEnvs);
    }

    public Map<String, String> getEnvs() {
        return envs;
    }

    public boolean isPassParentEnvs() {
        return passParentEnvs;
    }

    /**
     * Adds {@code <envs pass-parent-envs=".."><env name=".." value=".."/>...</envs>} to the element.
     */
    public void writeExternal(Element parent) {
        Element root = new Element("envs");
        root.setAttribute("pass-parent-envs", Boolean.toString(passParentEnvs));
        for (Map.Entry<String, String> e : envs.entrySet()) {
            Element env = new Element("env");
            env.setAttribute("name", e.getKey());
            env.setAttribute("value", e.getValue());
            root.addContent(env);
        }
        parent.addContent(root);
    }

    /**
     * What writeExternal stored under the element, or DEFAULT when it stored nothing.
     */
    public static EnvironmentVariablesData readExternal(Element parent) {
        Element root = parent.getChild("envs");
        if (root == null) {
            return DEFAULT;
        }
        Map<String, String> envs = new LinkedHashMap<>();
        for (Object child : root.getChildren("env")) {
            Element env = (Element) child;
            envs.put(env.getAttributeValue("name"), env.getAttributeValue("value"));
        }
        return new EnvironmentVariablesData(envs, !"false".equals(root.getAttributeValue("pass-parent-envs")));
    }
}
