// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.openapi.util;

import org.jdom.Element;

/**
 * Stores named string fields as {@code <option name=".." value=".."/>} children of an element.
 */
public final class JDOMExternalizerUtil {

    private JDOMExternalizerUtil() {
    }

    public static void writeField(Element root, String name, String value) {
        Element option = new Element("option");
        option.setAttribute("name", name);
        option.setAttribute("value", value == null ? "" : value);
        root.addContent(option);
    }

    /**
     * The value of the first field with the name, or null if there is none.
     */
    public static String readField(Element root, String name) {
        for (Object child : root.getChildren("option")) {
            Element option = (Element) child;
            if (name.equals(option.getAttributeValue("name"))) {
                return option.getAttributeValue("value");
            }
        }
        return null;
    }
}
