package com.jalsalix.apac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Fan-out over an ordered list of sub-providers. For each request it
 * tries sources in order and returns the first non-error result.
 *
 * <p>{@link #listVersions(String)} is the union of every source's
 * version list, deduplicated and descending — so any version advertised
 * by any source is selectable. Runtime exceptions from a source are
 * swallowed.
 *
 * <p>{@link #readPackageYaml} walks sources until one returns;
 * IllegalArgumentException from a sub-provider is treated as "not
 * available there" and the walk continues.
 */
public final class Composite implements PackageProvider {

    /**
     * A defensive copy, so later changes to the caller's array do not affect the walk order.
     */
    private final List<PackageProvider> providers;

    public Composite(PackageProvider... providers) {
        Objects.requireNonNull(providers, "providers");
        for (PackageProvider p : providers) {
            // Null elements are rejected here, so the loops never need null checks.
            Objects.requireNonNull(p, "provider element");
        }
        this.providers = new ArrayList<>(Arrays.asList(providers));
    }

    /** {@inheritDoc} Union of every source's versions, deduped, descending. */
    @Override
    public List<VersionRange.Version> listVersions(String name) {
        // The set merges duplicates, relying on Version equals/hashCode; a version offered by two
        // sources appears once.
        LinkedHashSet<VersionRange.Version> all = new LinkedHashSet<>();
        for (PackageProvider p : providers) {
            try {
                all.addAll(p.listVersions(name));
            } catch (RuntimeException e) {
                // Swallow and continue — best-effort walk.
            }
        }
        List<VersionRange.Version> out = new ArrayList<>(all);
        // Sorts descending by Version's natural order, newest first.
        out.sort(Collections.reverseOrder());
        return out;
    }

    /** {@inheritDoc} First source to return wins. */
    @Override
    public PackageYaml readPackageYaml(String name, VersionRange.Version version) {
        IllegalArgumentException last = null;
        for (PackageProvider p : providers) {
            try {
                // Only IllegalArgumentException moves on to the next source; any other exception
                // aborts the whole walk.
                return p.readPackageYaml(name, version);
            } catch (IllegalArgumentException ex) {
                last = ex;
            }
        }
        // With one or more providers, the last source's own error is rethrown; the generic message
        // appears only when the list is empty.
        if (last != null) throw last;
        throw new IllegalArgumentException(
            "no provider has " + name + "@" + version);
    }

    /** {@inheritDoc} First source to return wins. */
    @Override
    public byte[] fetchZip(String name, VersionRange.Version version) {
        IllegalArgumentException lastIae = null;
        for (PackageProvider p : providers) {
            try {
                // UnsupportedOperationException sources, such as Installed, are skipped silently;
                // IllegalArgumentException wins over it in what is finally thrown.
                return p.fetchZip(name, version);
            } catch (UnsupportedOperationException uoe) {
                // Source can't supply zips — try the next one.
            } catch (IllegalArgumentException ex) {
                lastIae = ex;
            }
        }
        if (lastIae != null) throw lastIae;
        throw new UnsupportedOperationException(
            "no provider could fetch a zip for " + name + "@" + version);
    }
}
