// Part of the host example that drives the plugin through the IntelliJ stand-in, written for this project.
package hostexample;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The person at the host: answers its dialogs and file choosers. On the console (the default) every
 * dialog is printed and answered from the answers given on the command line (an answer picks the
 * first button it starts), else with its default button; with a window the user answers in Swing dialogs.
 */
public final class User {

    static final Deque<String> ANSWERS = new ArrayDeque<>();
    static final Deque<String> CHOICES = new ArrayDeque<>();
    static boolean inWindow;

    private User() {
    }

    /**
     * Returns the index of the picked option, or -1 when the dialog is closed.
     */
    public static int pick(String title, String message, String[] options, int defaultIndex, Icon icon) {
        System.out.println("[dialog] " + title + ": " + oneLine(message) + " " + Arrays.toString(options));
        if (inWindow) {
            return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, icon, options, options[defaultIndex]);
        }
        String answer = ANSWERS.poll();
        int index = answer == null ? defaultIndex : -1;
        for (int i = 0; answer != null && i < options.length && index < 0; i++) {
            index = options[i].startsWith(answer) ? i : -1;
        }
        System.out.println("[user] " + (index < 0 ? "closes the dialog" : "picks " + options[index]));
        return index;
    }

    public static void tell(String kind, String title, String message) {
        System.out.println("[" + kind + "] " + title + ": " + oneLine(message));
        if (inWindow) {
            JOptionPane.showMessageDialog(null, message, title, "error".equals(kind)
                    ? JOptionPane.ERROR_MESSAGE : "warning".equals(kind) ? JOptionPane.WARNING_MESSAGE
                    : JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The picked path, or null when the user cancels.
     */
    public static Path choose(FileChooserDescriptor descriptor) {
        System.out.println("[file chooser] " + descriptor.getTitle());
        if (inWindow) {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(descriptor.getTitle());
            chooser.setFileSelectionMode(descriptor.isChooseFolders()
                    ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION
                    ? chooser.getSelectedFile().toPath() : null;
        }
        String choice = CHOICES.poll();
        System.out.println("[user] " + (choice == null ? "cancels" : "picks " + choice));
        return choice == null ? null : Path.of(choice);
    }

    public static void browse(String url) {
        System.out.println("[browser] " + url);
        if (inWindow && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception e) {
                tell("error", "Browser", e.getMessage());
            }
        }
    }

    /**
     * Shows a settings page in a dialog; OK applies its changes.
     */
    public static void editSettings(Configurable page) {
        System.out.println("[settings] " + page.getDisplayName());
        // On the console a settings page is only named: it is never shown, reset or applied,
        // unlike IntelliJ, whose settings dialog lets the user edit and apply it.
        if (!inWindow) {
            return;
        }
        Object component = page.createComponent();
        page.reset();
        int result = JOptionPane.showConfirmDialog(null, component, "Settings: " + page.getDisplayName(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION && page.isModified()) {
            try {
                page.apply();
            } catch (ConfigurationException e) {
                tell("error", page.getDisplayName(), e.getMessage());
            }
        }
    }

    static boolean canShowWindows() {
        return !GraphicsEnvironment.isHeadless();
    }

    private static String oneLine(String s) {
        return s.replace('\n', ' ');
    }
}
