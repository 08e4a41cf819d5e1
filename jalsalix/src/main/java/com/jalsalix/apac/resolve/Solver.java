package com.jalsalix.apac.resolve;

import com.jalsalix.apac.PackageProvider;
import com.jalsalix.apac.PackageYaml;
import com.jalsalix.apac.VersionRange;
import com.jalsalix.apac.VersionRange.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * CDCL-style SAT solver for package version resolution.
 *
 * <p>High-level flow:
 *
 * <ol>
 *   <li>Initialize: add a pseudo-package <code>$root&#064;0.0.0</code> as a
 *       decision. Add one incompatibility per root-manifest dependency.</li>
 *   <li>Loop {@code propagate(term)} for each newly-added package. When a
 *       conflict is found, run conflict resolution which may add new
 *       incompatibilities and backtrack.</li>
 *   <li>Choose the next package to decide; repeat until either every package
 *       has a decision (success) or a failure-incompatibility is derived.</li>
 * </ol>
 *
 * <p>The result is a {@code Map<packageName, version>} of the
 * non—{@code $root} packages that received decisions.
 */
public final class Solver {

    /** Pseudo-package used as the root of the decision tree. */
    public static final String         ROOT_PACKAGE = "$root";
    public static final Version        ROOT_VERSION = new Version(0, 0, 0);

    private final PackageProvider provider;
    private final Map<String, VersionRange> rootConstraints;

    private final List<Incompatibility> incompatibilities = new ArrayList<>();

    /**
     * Per-package index from term names to incompatibilities mentioning them.
     * Pre-populated when an incompatibility is added so propagation doesn't
     * have to rescan the whole list.
     */
    private final Map<String, List<Incompatibility>> incompatibilitiesByPackage = new LinkedHashMap<>();

    private final PartialSolution solution = new PartialSolution();

    public Solver(PackageProvider provider, Map<String, VersionRange> rootConstraints) {
        this.provider = Objects.requireNonNull(provider, "provider");
        this.rootConstraints = new LinkedHashMap<>(
            Objects.requireNonNull(rootConstraints, "rootConstraints"));
    }

    /**
     * Run the solver. Returns a map of package name to assigned version for
     * every real package (excluding the {@code $root} meta package). Throws
     * {@link ResolutionFailureException} when no valid assignment exists.
     */
    public Map<String, Version> solve() {
        // Root: pseudo-package contributes the user's manifest constraints.
        for (Map.Entry<String, VersionRange> e : rootConstraints.entrySet()) {
            String dep = e.getKey();
            VersionRange range = e.getValue();
            List<Term> terms = new ArrayList<>(2);
            // The root term uses the same exact-range form as the root decision, so that decision
            // satisfies it. The negated dependency range is then what propagation derives as
            // positive.
            terms.add(new Term(ROOT_PACKAGE, exactRange(ROOT_VERSION), true));
            terms.add(new Term(dep, range, false));
            addIncompatibility(new Incompatibility(terms, Incompatibility.Cause.ROOT));
        }

        // Force $root to exist as a decision (so the loop has something to choose next).
        solution.decide(ROOT_PACKAGE, ROOT_VERSION);
        String next = ROOT_PACKAGE;

        while (next != null) {
            propagate(next);
            next = chooseNextDecision();
        }

        // Extract the assignment map (skipping $root).
        Map<String, Version> result = new LinkedHashMap<>();
        for (PartialSolution.Assignment a : solution.assignments()) {
            if (a.isDecision() && !a.term.packageName().equals(ROOT_PACKAGE)) {
                result.put(a.term.packageName(), a.assignedVersion);
            }
        }
        return result;
    }

    // -----------------------------------------------------------------
    // Unit propagation
    // -----------------------------------------------------------------

    /**
     * Apply unit propagation starting from the given seed package. This may
     * derive new assignments; for each derivation we re-triggered propagation
     * for the newly-constrained package so the chain of deductions cascades.
     */
    private void propagate(String startPackage) {
        List<String> queue = new ArrayList<>();
        queue.add(startPackage);

        while (!queue.isEmpty()) {
            // Processing is first in, first out. A package is not queued twice while it is
            // waiting, but it can be queued again after it has been processed.
            String packageName = queue.remove(0);
            List<Incompatibility> related = incompatibilitiesByPackage.get(packageName);
            if (related == null) continue;

            // Snapshot to avoid concurrent modification (conflict resolution
            // may add incompatibilities mid-iteration).
            List<Incompatibility> snapshot = new ArrayList<>(related);
            snapshotLoop:
            for (Incompatibility inc : snapshot) {
                PropagateResult res = propagateIncompatibility(inc);
                switch (res) {
                    case CONFLICT: {
                        Incompatibility rootCause = resolveConflict(inc);
                        // After conflict resolution, propagate the resolved
                        // incompatibility on top of the backtracked partial
                        // solution.
                        PropagateResult after = propagateIncompatibility(rootCause);
                        // The resolved incompatibility is checked straight after backtracking. If
                        // it is still fully satisfied, there is no lower level to recover at, so
                        // solving fails.
                        if (after == PropagateResult.CONFLICT) {
                            throw new ResolutionFailureException(rootCause);
                        }
                        // Re-trigger propagation from scratch since the new
                        // incompatibility may produce further derivations.
                        queue.clear();
                        queue.add(packageName);
                        break snapshotLoop;
                    }
                    case DERIVED:
                        // A new assignment was pushed; cascade by re-triggering
                        // propagation for the newly-constrained package.
                        Term newest = solution.assignments()
                            .get(solution.assignments().size() - 1).term;
                        if (!queue.contains(newest.packageName())) {
                            queue.add(newest.packageName());
                        }
                        break;
                    case NONE:
                    default:
                        break;
                }
            }
        }
    }

    private PropagateResult propagateIncompatibility(Incompatibility inc) {
        Term unsatisfied = null;
        for (Term t : inc.terms()) {
            Relation rel = relation(t);
            switch (rel) {
                case SUBSET:
                    // already satisfied
                    break;
                case DISJOINT:
                    // already contradicted — incompatibility is satisfied
                    return PropagateResult.NONE;
                case OVERLAPPING:
                    if (unsatisfied != null) {
                        // More than one overlapping — nothing to do yet.
                        return PropagateResult.NONE;
                    }
                    unsatisfied = t;
                    break;
            }
        }

        // Every term is implied by the partial solution, so the forbidden combination is fully
        // present.
        if (unsatisfied == null) {
            // All terms are satisfied. That's a real conflict.
            return PropagateResult.CONFLICT;
        }

        // Derive the inverse of the single unsatisfied term.
        solution.derive(unsatisfied.inverse(), inc);
        return PropagateResult.DERIVED;
    }

    private Relation relation(Term term) {
        Term cached = solution.positive(term.packageName());
        // A package with no assignments is treated as open, so it can be the single term that gets
        // derived.
        if (cached == null) return Relation.OVERLAPPING;
        Term.Relation r = cached.relation(term);
        switch (r) {
            case SUBSET:      return Relation.SUBSET;
            case DISJOINT:    return Relation.DISJOINT;
            case OVERLAPPING: return Relation.OVERLAPPING;
            default:          return Relation.OVERLAPPING;
        }
    }

    // -----------------------------------------------------------------
    // Conflict resolution
    // -----------------------------------------------------------------

    /**
     * Resolve a conflicting incompatibility by performing CDCL backtracking.
     *
     * <p>Algorithm (simplified PubGrub):
     *
     * <ol>
     *   <li>Walk the conflict's terms.  For each, find the assignment in the
     *       partial solution that satisfies that term.</li>
     *   <li>The term whose satisfier was made most recently is "most recent";
     *       let {@code mostRecentSatisfier} be its assignment and
     *       {@code previousLevel} the largest decision level among the
     *       <em>other</em> satisfiers (or 1 if there are none).</li>
     *   <li>If the satisfier was a decision, or
     *       {@code previousLevel < mostRecentSatisfier.decisionLevel}, stop and
     *       backtrack to {@code previousLevel}.</li>
     *   <li>Otherwise build a new incompatibility derived from the two parents
     *       (the input conflict and the satisfier's cause) with the satisfier
     *       term removed, and repeat.</li>
     * </ol>
     */
    private Incompatibility resolveConflict(Incompatibility incompatibility) {
        Incompatibility current = incompatibility;
        PartialSolution.Assignment    mostRecentSatisfier;
        int                            previousSatisfierLevel;

        while (true) {
            if (current.isFailure()) {
                throw new ResolutionFailureException(current);
            }

            // 1. Pick the most recent assignment satisfying ANY term in current.
            Term mostRecentTerm = null;
            mostRecentSatisfier = null;
            int  mostRecentIndex = -1;
            // The floor of 1 keeps the backtrack target at or above the root decision's level.
            previousSatisfierLevel = 1;

            for (Term t : current.terms()) {
                PartialSolution.AssignmentWithIndex sat = solution.satisfier(t);
                if (sat == null) {
                    // Term can't be satisfied — incompatibility can never hold.
                    // (This shouldn't happen for a true conflict, but be safe.)
                    throw new ResolutionFailureException(current);
                }
                // Positions are compared by assignment index, not by decision level. Levels can
                // tie within one decision, while indexes give a strict order.
                if (mostRecentSatisfier == null || sat.index > mostRecentIndex) {
                    if (mostRecentSatisfier != null) {
                        previousSatisfierLevel = Math.max(previousSatisfierLevel,
                            mostRecentSatisfier.decisionLevel);
                    }
                    mostRecentTerm     = t;
                    mostRecentSatisfier = sat.assignment;
                    mostRecentIndex    = sat.index;
                } else {
                    previousSatisfierLevel = Math.max(previousSatisfierLevel,
                        sat.assignment.decisionLevel);
                }
            }

            // 2. If the most recent satisfier was a heuristic decision rather
            //    than a forced derivation, we cannot do derivation-based
            //    backjumping.
            boolean isDecision = mostRecentSatisfier.cause == null;

            if (isDecision) {
                // We can't cite this decision as a cause (it's heuristic),
                // so the only safe recovery is to backtrack to the largest
                // decision level among the OTHER satisfiers (or 1).
                break;
            }

            // Otherwise derive a more compact incompatibility using this cause.
            if (previousSatisfierLevel < mostRecentSatisfier.decisionLevel) {
                break;
            }
            Incompatibility cause = mostRecentSatisfier.cause;
            List<Term> newTerms = new ArrayList<>();
            for (Term t : current.terms()) {
                if (!t.equals(mostRecentTerm)) newTerms.add(t);
            }
            for (Term t : cause.terms()) {
                // The cause's term for the resolved package is dropped along with the satisfied
                // term. What is left combines both parents without that package.
                if (!t.packageName().equals(mostRecentTerm.packageName())) {
                    newTerms.add(t);
                }
            }
            if (newTerms.isEmpty()) {
                throw new ResolutionFailureException(current);
            }
            // The CONFLICT constructor merges terms by package, so the result may shrink.
            current = new Incompatibility(newTerms, current, cause);
        }

        // 3. Backtrack to previousSatisfierLevel.
        if (mostRecentSatisfier.decisionLevel <= 1) {
            // Conflict can't be resolved by decision backtracking.
            throw new ResolutionFailureException(current);
        }
        int target = Math.max(previousSatisfierLevel, 1);
        solution.backtrack(target);

        // Add the new incompatibility (the resolved one) so the planner learns.
        if (current != incompatibility) {
            addIncompatibility(current);
        }
        return current;
    }

    // -----------------------------------------------------------------
    // Decisions
    // -----------------------------------------------------------------

    private String chooseNextDecision() {
        // First pick any package with a positive constraint but no decision.
        for (String name : solution.packagesWithPositiveConstraint()) {
            if (name.equals(ROOT_PACKAGE)) continue;
            if (solution.hasDecision(name)) continue;

            Term positive = solution.positive(name);
            if (positive == null) continue;

            VersionRange allowed = positive.range();
            // The first listed version inside the range wins, so the provider's list order decides
            // the preference. For example, newest-first order makes the solver pick the newest
            // match.
            List<Version> versions = provider.listVersions(name);

            // Pick the first listed version that satisfies — simple
            // deterministic heuristic.
            Version chosen = null;
            for (Version v : versions) {
                if (allowed.contains(v)) { chosen = v; break; }
            }

            if (chosen == null) {
                // No matching version → derive NO_VERSIONS incompatibility.
                List<Term> terms = new ArrayList<>(1);
                terms.add(new Term(name, allowed, true));
                addIncompatibility(new Incompatibility(terms,
                    Incompatibility.Cause.NO_VERSIONS,
                    "no version of " + name + " matches " + allowed));
                // Returning the name makes solve() propagate the new incompatibility. Because it
                // is positive, propagation derives its negation and so excludes the range.
                return name; // re-trigger propagation
            }

            // Add dependency incompatibilities for the chosen version.
            PackageYaml manifest = provider.readPackageYaml(name, chosen);
            for (Map.Entry<String, String> dep : manifest.getDependencies().entrySet()) {
                String depName = dep.getKey();
                VersionRange depRange = VersionRange.parse(dep.getValue());
                List<Term> terms = new ArrayList<>(2);
                // Dependency incompatibilities are added before the decision, so the propagate
                // call that follows sees them right away.
                terms.add(new Term(name, exactRange(chosen), true));
                terms.add(new Term(depName, depRange, false));
                addIncompatibility(new Incompatibility(terms,
                    Incompatibility.Cause.DEPENDENCY));
            }

            // Once this decision is recorded, hasDecision skips the package on later calls.
            solution.decide(name, chosen);
            return name;
        }
        // This is reached when every constrained non-root package has a decision. solve() then
        // stops its loop.
        return null; // every constraint is decided — done.
    }

    private void addIncompatibility(Incompatibility inc) {
        incompatibilities.add(inc);
        for (Term t : inc.terms()) {
            incompatibilitiesByPackage
                .computeIfAbsent(t.packageName(), k -> new ArrayList<>())
                .add(inc);
        }
    }

    public List<Incompatibility> incompatibilities() {
        return Collections.unmodifiableList(incompatibilities);
    }

    public PartialSolution partialSolution() { return solution; }

    private static VersionRange exactRange(Version v) {
        return VersionRange.parse(v.toString());
    }

    private enum PropagateResult { NONE, DERIVED, CONFLICT }
    private enum Relation {
        SUBSET, DISJOINT, OVERLAPPING
    }
}
