/*
 * Puts a run icon in the gutter beside each @Scheduled method name in Aussom-extension files, and
 * only while an Aussom Server debug session is active for the project. For each element, getInfo
 * matches the whole file text against a pattern and checks whether this element sits exactly on a
 * captured method name. If it does, the icon runs an invoke action for that method.
 */
package com.jalsalix.aussomintellijplugin.server;

import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.jalsalix.aussomintellijplugin.debug.AussomServerDAPClient;
import com.jalsalix.aussomintellijplugin.debug.AussomServerInvokeMethodAction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a gutter trigger on each {@code @Scheduled} method while an Aussom
 * Server debug session is active.
 */
public final class AussomScheduledLineMarkerContributor extends RunLineMarkerContributor {

    private static final Pattern SCHEDULED_LINE = Pattern.compile(
            "(?m)^\\s*@Scheduled\\b[^\\n]*\\n\\s*(?:public\\s+|private\\s+|protected\\s+)*([A-Za-z_][\\w]*)\\s*\\(");

    @Nullable
    @Override
    public Info getInfo(@NotNull PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (file == null) return null;
        if (!AussomFileType.isAussomExtension(
                file.getVirtualFile() == null ? null : file.getVirtualFile().getExtension())) {
            return null;
        }

        if (AussomServerDAPClient.findActive(file.getProject()) == null) return null;

        // Offsets are compared against the full file text, so element and match offsets share one
        // coordinate space.
        ScheduledMethod hit = findHitAtLeafOffset(file, element.getTextRange().getStartOffset());
        if (hit == null) return null;

        String text = element.getText();
        // Outer elements can start at the same offset as the name, so requiring exact text keeps
        // the icon on the name token alone.
        if (StringUtil.isEmpty(text) || !text.equals(hit.methodName)) return null;

        AussomServerInvokeMethodAction action = new AussomServerInvokeMethodAction(
                file.getProject(), file.getVirtualFile(), hit.methodName);
        return new Info(AllIcons.RunConfigurations.TestState.Run,
                e -> "Trigger @Scheduled " + hit.methodName + "() (Aussom Server)",
                new AnAction[]{action});
    }

    @Nullable
    private static ScheduledMethod findHitAtLeafOffset(@NotNull PsiFile file, int leafStart) {
        String text = file.getText();
        Matcher m = SCHEDULED_LINE.matcher(text);
        while (m.find()) {
            int nameStart = m.start(1);
            // Only an exact start match counts. Other scheduled methods in the file are skipped
            // for this element.
            if (nameStart == leafStart) {
                return new ScheduledMethod(m.group(1), nameStart, m.end(1));
            }
        }
        return null;
    }

    private record ScheduledMethod(String methodName, int nameStart, int nameEnd) { }
}
