// Stand-in for the host (IntelliJ platform), written for this project from the plugin's calls.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command-line string into arguments.
 */
public final class ParametersList {

    private ParametersList() {
    }

    /**
     * Splits at whitespace; double quotes group text (and are removed), so
     * {@code "34 99 x" --foo} gives {@code [34 99 x, --foo]}.
     */
    public static String[] parse(String string) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean inArgument = false;
        for (char c : (string == null ? "" : string).toCharArray()) {
            // A backslash never escapes a quote here, unlike IntelliJ.
            if (c == '"') {
                inQuotes = !inQuotes;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (inArgument) {
                    out.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            out.add(current.toString());
        }
        return out.toArray(new String[0]);
    }
}
