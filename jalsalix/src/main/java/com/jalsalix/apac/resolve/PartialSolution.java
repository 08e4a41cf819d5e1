package com.jalsalix.apac.resolve;

import com.jalsalix.apac.VersionRange;
import com.jalsalix.apac.VersionRange.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The solver's working memory: an ordered list of {@link Assignment}s (decisions
 * and derivations) plus a per-package map of derived-positive constraints for
 * quick lookup.
 *
 * <p>This class is mutable but not thread-safe — the solver is single-threaded
 * by design.
 */
public final class PartialSolution {

    /**
     * One partial-solution assignment. Used during conflict resolution to
     * locate the most-recent satisfier.
     */
    public static final class Assignment {
        public final Term          term;
        /** Incompatibility that forced this assignment (null for decisions). */
        public final Incompatibility cause;
        /** Decision-level at which this assignment was made. */
        public final int           decisionLevel;
        /** Specific version (decisions only). */
        public final VersionRange.Version assignedVersion;

        Assignment(Term term, Incompatibility cause, int decisionLevel, VersionRange.Version assignedVersion) {
            this.term = term;
            this.cause = cause;
            this.decisionLevel = decisionLevel;
            this.assignedVersion = assignedVersion;
        }

        public boolean isDecision() { return assignedVersion != null; }

        @Override public String toString() {
            return (isDecision() ? "decide " : "derive ")
                + term + " @level=" + decisionLevel;
        }
    }

    private final List<Assignment> assignments = new ArrayList<>();

    /**
     * Cached per-package "positive narrowing" — the result of intersecting the
     * satisfying sets of all terms for that package up to and including the
     * most recent assignment. Used for O(1) {@code satisfies} / {@code relation}
     * lookups.
     */
    private final Map<String, Term> cachedPositive = new LinkedHashMap<>();

    /** Per-package set of packages with decisions; mirrors assignments. */
    private final Set<String> decidedPackages = new LinkedHashSet<>();

    /** Current decision level (number of decisions on the current path). */
    private int currentDecisionLevel = 0;

    /** Add a decision at <code>currentDecisionLevel + 1</code>. */
    public void decide(String packageName, VersionRange.Version version) {
        // The level goes up before the assignment is built, so the first decision (the root) gets
        // level 1.
        currentDecisionLevel++;
        // The range is built by parsing the version's string form, so that string must parse back
        // to a range holding exactly that version.
        Term term = new Term(packageName, exactRange(version), true);
        Assignment a = new Assignment(term, null, currentDecisionLevel, version);
        assignments.add(a);
        decidedPackages.add(packageName);
        cachedPositive.put(packageName, term);
    }

    /** Add a derivation triggered by the given incompatibility. */
    public void derive(Term term, Incompatibility cause) {
        // A derivation takes the level of the latest decision and adds no level of its own.
        // Derivations made before any decision get level 0.
        Assignment a = new Assignment(term, cause, currentDecisionLevel, null);
        assignments.add(a);
        intersectIntoCached(term);
    }

    private void intersectIntoCached(Term term) {
        // Treat the term's positive form as a narrowing.
        Term asPositive = new Term(term.packageName(), term.satisfyingSet(), true);
        Term existing = cachedPositive.get(term.packageName());
        if (existing == null) {
            cachedPositive.put(term.packageName(), asPositive);
            return;
        }
        Term combined = existing.intersect(asPositive);
        // When the intersection is empty, the cache keeps only the newest term instead of an empty
        // range. A contradiction for that package is then not shown by the cache.
        cachedPositive.put(term.packageName(), combined != null ? combined : asPositive);
    }

    /** True iff the current partial solution satisfies the given term. */
    public boolean satisfies(Term term) {
        Term cached = cachedPositive.get(term.packageName());
        return cached != null && cached.satisfies(term);
    }

    /** @return the earliest assignment after which the given term is satisfied, or null. */
    public AssignmentWithIndex satisfier(Term term) {
        Term acc = null;
        for (int i = 0; i < assignments.size(); i++) {
            Assignment a = assignments.get(i);
            if (!a.term.packageName().equals(term.packageName())) continue;
            Term asPositive = new Term(a.term.packageName(), a.term.satisfyingSet(), true);
            // Assignments are narrowed in list order, so the index returned is the first position
            // where the running intersection implies the term. If the running intersection becomes
            // null, the scan returns null.
            acc = acc == null ? asPositive : acc.intersect(asPositive);
            if (acc != null && acc.satisfies(term)) {
                return new AssignmentWithIndex(a, i);
            }
        }
        return null;
    }

    public Term positive(String packageName) {
        return cachedPositive.get(packageName);
    }

    public boolean hasDecision(String packageName) {
        return decidedPackages.contains(packageName);
    }

    public Version decidedVersion(String packageName) {
        for (Assignment a : assignments) {
            // This returns the first decision for the package in assignment order.
            if (a.assignedVersion != null && a.term.packageName().equals(packageName)) {
                return a.assignedVersion;
            }
        }
        return null;
    }

    /**
     * Packages that some positive assignment names, in cache order. The cache also holds packages
     * with only negative terms (for satisfies), but nothing needs those.
     */
    public Set<String> packagesWithPositiveConstraint() {
        Set<String> out = new LinkedHashSet<>(cachedPositive.keySet());
        out.removeIf(name -> assignments.stream()
                .noneMatch(a -> a.term.isPositive() && a.term.packageName().equals(name)));
        return out;
    }

    public Set<String> decidedPackages() {
        return Collections.unmodifiableSet(decidedPackages);
    }

    public int decisionLevel() { return currentDecisionLevel; }

    public List<Assignment> assignments() {
        return Collections.unmodifiableList(assignments);
    }

    /** Undo assignments whose decision level &gt; target. */
    public void backtrack(int level) {
        if (level < 0) throw new IllegalArgumentException(
            "decision level must be non-negative: " + level);
        while (!assignments.isEmpty()) {
            Assignment last = assignments.get(assignments.size() - 1);
            // Assignments are appended with non-decreasing levels, so popping from the end until
            // one is at or below the target removes exactly the levels above it.
            if (last.decisionLevel <= level) break;
            assignments.remove(assignments.size() - 1);
        }
        currentDecisionLevel = level;
        // The cache and the decided set cannot be undone step by step, so both are rebuilt from
        // the remaining assignments in order.
        recomputeCachedPositive();
    }

    private void recomputeCachedPositive() {
        cachedPositive.clear();
        decidedPackages.clear();
        for (Assignment a : assignments) {
            if (a.assignedVersion != null) decidedPackages.add(a.term.packageName());
            intersectIntoCached(a.term);
        }
    }

    private static VersionRange exactRange(Version v) {
        return VersionRange.parse(v.toString());
    }

    /** Returned from {@link #satisfier(Term)} so callers can compare assignment positions. */
    public static final class AssignmentWithIndex {
        public final Assignment assignment;
        public final int        index;
        AssignmentWithIndex(Assignment assignment, int index) {
            this.assignment = assignment;
            this.index      = index;
        }
    }
}
