package com.jalsalix.aussomintellijplugin.debug;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jalsalix.aussomintellijplugin.server.AussomServerProject;
import com.jalsalix.aussomintellijplugin.server.AussomServerProjectService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Run-Configuration producer that turns "right-click a server project file"
 * into a pre-filled {@link AussomServerRunConfiguration}.
 *
 * <p>Triggers in two cases:</p>
 * <ol>
 *   <li><b>Right-click on the project's {@code config.yaml} or
 *       {@code applications.yaml}</b> — anchors on the matched
 *       {@link AussomServerProject} and pre-fills the configuration's
 *       config-file / apps-dir / jar fields.</li>
 *   <li><b>Right-click on a {@code .aus} file</b> that carries an
 *       {@code @Test} annotation and no {@code main()} — same project anchor,
 *       with tests mode enabled for that file.</li>
 * </ol>
 *
 * <p>The {@link #isConfigurationFromContext} matcher requires that the
 * existing config's config-file + apps-dir (and, for test mode, the test
 * file path) match the new context — so multiple configs for the same project
 * with different test files don't collide.</p>
 */
public final class AussomServerRunConfigurationProducer
        extends LazyRunConfigurationProducer<AussomServerRunConfiguration> {

    /** {@code @Test} annotation detector. Whole-word match. */
    private static final Pattern TEST_ANNOTATION = Pattern.compile("@Test\\b");

    /** Top-level {@code main(...)} declaration. Anchored to start of line. */
    private static final Pattern MAIN_DECLARATION =
            Pattern.compile("(?m)^\\s*(?:public\\s+|private\\s+|protected\\s+)?main\\s*\\(");

    /** Read at most this many bytes when sniffing for {@code @Test}/{@code main()}. */
    private static final int SNIFF_LIMIT = 64 * 1024;

    @Override
    public @NotNull ConfigurationFactory getConfigurationFactory() {
        // Uses entry 0, the only factory the type creates.
        return AussomServerRunConfigurationType.getInstance().getConfigurationFactories()[0];
    }

    /**
     * Returns false, so no configuration is offered, unless the context resolves to an anchor.
     * Paths are overwritten from the matched project each time; config-file and jar path are left
     * unchanged when the project has no value for them.
     */
    @Override
    protected boolean setupConfigurationFromContext(
            @NotNull AussomServerRunConfiguration config,
            @NotNull ConfigurationContext context,
            @NotNull Ref<PsiElement> sourceElement) {

        AnchorMatch match = resolve(context);
        if (match == null) return false;
        AussomServerProject project = match.project;

        // Always reset to the source-of-truth from the current context.
        if (project.serverConfigPath() != null) {
            config.setConfigFile(project.serverConfigPath().toString());
        }
        config.setAppsDir(project.appsRoot().toString());
        if (project.serverJarPath() != null) {
            config.setCustomJarPath(project.serverJarPath().toString());
        }

        // testAll is not touched here, so the -ta flag stays as it was on the configuration.
        if (match.testFile != null) {
            // Test mode: user right-clicked on a `@Test` file.
            // testAll is left unchanged; setting it adds the `-ta` flag, which
            // includes all `@Test` classes reachable via `include`.
            config.setTestMode(true);
            config.setTestFile(match.testFile.getPath());

            // Friendlier run-config name.
            config.setName("Aussom Server tests (" + match.testFile.getName() + ")");
        } else {
            config.setName("Aussom Server (" + project.projectRoot().getFileName() + ")");
        }
        return true;
    }

    /**
     * Reuses an existing configuration only when config file, apps dir and test mode all match,
     * plus the test file path in test mode. An unknown project config path is compared as "",
     * which matches a configuration with an empty config file.
     */
    @Override
    public boolean isConfigurationFromContext(
            @NotNull AussomServerRunConfiguration config,
            @NotNull ConfigurationContext context) {

        AnchorMatch match = resolve(context);
        if (match == null) return false;
        AussomServerProject project = match.project;

        String projectConfigPath = project.serverConfigPath() == null
                ? ""
                : project.serverConfigPath().toString();

        // Compares string forms of the paths exactly, so two spellings of the same path count as
        // different.
        if (!Objects.equals(projectConfigPath, config.getConfigFile())
                || !Objects.equals(project.appsRoot().toString(), config.getAppsDir()))
            return false;

        if (match.testFile != null) {
            return config.isTestMode()
                    && Objects.equals(match.testFile.getPath(), config.getTestFile());
        }
        // Non-test context — the existing config must NOT be in test mode.
        return !config.isTestMode();
    }

    /**
     * Returns null if any step from PSI location to virtual file to owning server project is
     * missing. That includes a project with no known config, which accepts any config.yaml inside
     * it.
     */
    private static @Nullable AnchorMatch resolve(@NotNull ConfigurationContext context) {
        PsiElement location = context.getPsiLocation();
        if (location == null) return null;
        Project project = context.getProject();
        if (project == null) return null;
        PsiFile psiFile = location.getContainingFile();
        if (psiFile == null) return null;
        VirtualFile vf = psiFile.getVirtualFile();
        if (vf == null) return null;
        AussomServerProjectService svc = AussomServerProjectService.getInstance(project);
        AussomServerProject p = svc.getProjectFor(vf);
        if (p == null) return null;

        // (1) Project's config.yaml — must be the project's own config when one is known.
        // (2) Manager manifest — must be the project's `applications.yaml`.
        // (3) Server file with `@Test` and no `main()` — test mode.
        // Anything else is not an anchor.
        String name = vf.getName();
        if ("config.yaml".equalsIgnoreCase(name)) {
            if (p.serverConfigPath() == null || vf.getPath().equals(p.serverConfigPath().toString()))
                return new AnchorMatch(p, null);
            return null;
        }
        if ("applications.yaml".equalsIgnoreCase(name)) {
            if (vf.getPath().equals(p.appsManifestPath().toString()))
                return new AnchorMatch(p, null);
            return null;
        }
        // Server files only — `.aus`.
        if (!"aus".equalsIgnoreCase(vf.getExtension())) return null;
        // Only a .aus file that has @Test and no main() anchors; any other .aus file produces
        // nothing.
        if (looksLikeTestFile(vf)) return new AnchorMatch(p, vf);
        // Right-clicking a non-test server file does nothing for the producer.
        return null;
    }

    /**
     * Read the start of the file and check whether it carries a {@code @Test}
     * annotation and does not declare a {@code main()}.
     */
    private static boolean looksLikeTestFile(@NotNull VirtualFile file) {
        // Only the first 64 KiB (65536 bytes) is scanned, so an @Test or main past that point goes
        // unseen. A UTF-8 character cut at the boundary decodes to a replacement character and
        // cannot affect either pattern. A read error counts as not a test file.
        try {
            byte[] bytes = file.contentsToByteArray();
            int max = Math.min(bytes.length, SNIFF_LIMIT);
            String head = new String(bytes, 0, max, StandardCharsets.UTF_8);
            if (!TEST_ANNOTATION.matcher(head).find()) return false;
            return !MAIN_DECLARATION.matcher(head).find();
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Result of resolving a {@link ConfigurationContext} to an Aussom
     * project, optionally with a test file when the right-click landed
     * inside an {@code @Test}-annotated file.
     */
    private record AnchorMatch(AussomServerProject project, @Nullable VirtualFile testFile) {
    }
}
