/*
 * Sets up an Aussom CLI run configuration from the editor or project-view context, for a location
 * whose containing file has an extension AussomFileType accepts. Setup stores the file path and
 * file name. For ".aus" files it turns on test mode when the first 64 KiB contain "@Test" and no
 * main declaration. isConfigurationFromContext resolves the same file through findAussomFile and
 * matches a configuration only when its stored DAP file path is equal.
 */
package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jalsalix.aussomintellijplugin.AussomFileType;
import com.redhat.devtools.lsp4ij.dap.configurations.DAPRunConfigurationOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Auto-creates an {@link AussomCliRunConfiguration} when the user invokes
 * Run / Debug on an Aussom file. Detects {@code .aus} files that look like
 * test files (have a {@code @Test} annotation but no {@code main} method)
 * and pre-checks {@code testMode}.
 */
public final class AussomCliRunConfigurationProducer
        extends LazyRunConfigurationProducer<AussomCliRunConfiguration> {

    private static final Pattern TEST_ANNOTATION = Pattern.compile("@Test\\b");
    /**
     * Multiline mode anchors each line, so a match needs "main(" at the start of a line, after
     * optional whitespace and at most one public, private or protected. "  public main(args)"
     * matches, while a mid-line "x.main(" does not.
     */
    private static final Pattern MAIN_DECLARATION =
            Pattern.compile("(?m)^\\s*(?:public\\s+|private\\s+|protected\\s+)?main\\s*\\(");
    /**
     * 64 * 1024 = 65536 bytes; text past this prefix is not examined.
     */
    private static final int SNIFF_LIMIT = 64 * 1024;

    @Override
    public @NotNull ConfigurationFactory getConfigurationFactory() {
        // The type creates exactly one factory, so index 0 is that factory.
        return AussomCliRunConfigurationType.getInstance().getConfigurationFactories()[0];
    }

    @Override
    protected boolean setupConfigurationFromContext(@NotNull AussomCliRunConfiguration config,
                                                    @NotNull ConfigurationContext context,
                                                    @NotNull Ref<PsiElement> sourceElement) {
        VirtualFile file = findAussomFile(context);
        if (file == null) return false;

        DAPRunConfigurationOptions opts = config.getDapOptions();
        opts.setFile(file.getPath());
        config.setName(file.getName());

        // The check needs the literal extension "aus", in any case, so other Aussom extensions
        // never get test mode set here. Test mode is only ever switched on here, never off.
        if ("aus".equalsIgnoreCase(file.getExtension()) && looksLikeTestFile(file)) {
            config.setTestMode(true);
        }
        return true;
    }

    @Override
    public boolean isConfigurationFromContext(@NotNull AussomCliRunConfiguration config,
                                              @NotNull ConfigurationContext context) {
        VirtualFile file = findAussomFile(context);
        if (file == null) return false;
        // Paths must be equal exactly. A configuration whose stored file is null never matches.
        return Objects.equals(file.getPath(), config.getDapOptions().getFile());
    }

    /**
     * Walks from the PSI location to its file and then its virtual file, returning null at any
     * missing link or at a non-Aussom extension.
     */
    private static VirtualFile findAussomFile(ConfigurationContext context) {
        PsiElement location = context.getPsiLocation();
        if (location == null) return null;
        PsiFile psiFile = location.getContainingFile();
        if (psiFile == null) return null;
        VirtualFile vf = psiFile.getVirtualFile();
        if (vf == null) return null;
        if (!AussomFileType.isAussomExtension(vf.getExtension())) return null;
        return vf;
    }

    private static boolean looksLikeTestFile(VirtualFile file) {
        try {
            byte[] bytes = file.contentsToByteArray();
            // For example, a 100 KiB file decodes only its first 65536 bytes. A multi-byte
            // character cut at that boundary decodes as a replacement character.
            int limit = Math.min(bytes.length, SNIFF_LIMIT);
            String head = new String(bytes, 0, limit, StandardCharsets.UTF_8);
            if (!TEST_ANNOTATION.matcher(head).find()) return false;
            return !MAIN_DECLARATION.matcher(head).find();
        } catch (IOException ignored) {
            return false;
        }
    }
}
