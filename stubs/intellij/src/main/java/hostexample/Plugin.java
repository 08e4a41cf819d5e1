// Part of the host example that drives the plugin through the IntelliJ stand-in, written for this project.
package hostexample;

import com.intellij.execution.runners.ProgramRunner;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.redhat.devtools.lsp4ij.dap.DAPDebugRunner;
import com.redhat.devtools.lsp4ij.dap.DebugAdapterManager;
import com.redhat.devtools.lsp4ij.dap.definitions.DebugAdapterServerDefinition;
import com.redhat.devtools.lsp4ij.dap.descriptors.DebugAdapterDescriptorFactory;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The plugin as the host loads it: META-INF/plugin.xml read from the class path, each registered
 * extension created and put on the host's extension point of that name.
 */
final class Plugin {

    /**
     * One registration: its extension point, its XML attributes and the object made for it.
     */
    record Extension(String point, Map<String, String> attributes, Object instance) {
    }

    private static Plugin loaded;

    private final List<Extension> extensions = new ArrayList<>();
    final Map<String, AnAction> actions = new LinkedHashMap<>();

    /**
     * Loads the plugin once per host run.
     */
    static synchronized Plugin load() throws Exception {
        if (loaded == null) {
            Plugin plugin = new Plugin();
            plugin.read();
            loaded = plugin;
        }
        return loaded;
    }

    private void read() throws Exception {
        // Only the first META-INF/plugin.xml that the class loader finds is read, whereas IntelliJ
        // reads the descriptor of every installed plugin; this is why the LSP4IJ runner is
        // registered by hand below.
        URL url = Plugin.class.getClassLoader().getResource("META-INF/plugin.xml");
        if (url == null) {
            throw new IllegalStateException("No META-INF/plugin.xml on the class path");
        }
        Element root = new SAXBuilder().build(url).getRootElement();
        for (Element group : children(root, "extensions")) {
            for (Element e : children(group, null)) {
                register(group.getAttributeValue("defaultExtensionNs") + "." + e.getName(), e);
            }
        }
        // The LSP4IJ plug-in's own runner, which debugs debug adapter run configurations.
        ProgramRunner.PROGRAM_RUNNER_EP.registerExtension(new DAPDebugRunner());
        Element actionsElement = root.getChild("actions");
        for (Element a : actionsElement == null ? List.<Element>of() : children(actionsElement, "action")) {
            actions.put(a.getAttributeValue("id"), (AnAction) create(a.getAttributeValue("class")));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void register(String point, Element e) throws Exception {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (Object a : e.getAttributes()) {
            attributes.put(((Attribute) a).getName(), ((Attribute) a).getValue());
        }
        String className = first(attributes, "implementation", "implementationClass", "instance", "factoryClass");
        Object instance = null;
        if (attributes.containsKey("fieldName")) {
            instance = Class.forName(className).getField(attributes.get("fieldName")).get(null);
        } else if (className != null) {
            instance = create(className);
        }
        switch (point) {
            case "com.intellij.notificationGroup" ->
                    NotificationGroupManager.getInstance().registerNotificationGroup(attributes.get("id"));
            case "com.intellij.editorFactoryListener" ->
                    EditorFactory.getInstance().addEditorFactoryListener((EditorFactoryListener) instance, () -> { });
            case "com.redhat.devtools.lsp4ij.debugAdapterServer" ->
                    DebugAdapterManager.getInstance().addDebugAdapterServer(new DebugAdapterServerDefinition(
                            attributes.get("id"), (DebugAdapterDescriptorFactory) instance));
            default -> new ExtensionPointName(point).registerExtension(instance);
        }
        extensions.add(new Extension(point, attributes, instance));
    }

    List<Extension> extensions(String point) {
        return extensions.stream().filter(x -> x.point().equals(point)).toList();
    }

    List<Object> instances(String point) {
        return extensions(point).stream().map(Extension::instance).toList();
    }

    /**
     * The extension registered on the point for the language (attribute "language"), or null.
     */
    Object forLanguage(String point, String language) {
        for (Extension x : extensions(point)) {
            if (language.equals(x.attributes().get("language"))) {
                return x.instance();
            }
        }
        return null;
    }

    /**
     * The file type registered for the extension (attribute "extensions", ';'-separated), or null.
     */
    Object fileType(String extension) {
        for (Extension x : extensions("com.intellij.fileType")) {
            for (String ext : x.attributes().getOrDefault("extensions", "").split(";")) {
                if (ext.equalsIgnoreCase(extension)) {
                    return x.instance();
                }
            }
        }
        return null;
    }

    private static Object create(String className) throws Exception {
        Constructor<?> c = Class.forName(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static String first(Map<String, String> attributes, String... names) {
        for (String name : names) {
            if (attributes.containsKey(name)) {
                return attributes.get(name);
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Object o : name == null ? parent.getChildren() : parent.getChildren(name)) {
            out.add((Element) o);
        }
        return out;
    }
}
