package com.jalsalix.apac.resolve;

import com.jalsalix.apac.VersionRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An incompatibility is a set of terms that must NOT all be satisfied
 * simultaneously. We store it as a conjunction of terms; if all terms hold,
 * the solution is invalid.
 *
 * <p>An incompatibility records <em>what caused</em> it, so that when conflict
 * resolution happens we can walk the chain back to the root cause and explain
 * the failure.
 */
public final class Incompatibility {

    public enum Cause {
        /** The incompatibility was added because the user's manifest demanded it. */
        ROOT,
        /** Added because package X@1.x declares a dep on Y@[2,3). */
        DEPENDENCY,
        /** Added because there is no version of Y@[2,3) anywhere on the index. */
        NO_VERSIONS,
        /** Derived during conflict resolution. */
        CONFLICT
    }

    private final List<Term>     terms;
    private final Cause          cause;
    /**
     * Both parents are set only by the CONFLICT constructor. They stay null for ROOT, DEPENDENCY
     * and NO_VERSIONS, and renderInto stops there.
     */
    private final Incompatibility parent1;   // for CONFLICT causes
    private final Incompatibility parent2;
    private final String         externalReason;  // free-form (usually null)

    public Incompatibility(List<Term> rawTerms, Cause cause) {
        this(rawTerms, cause, null, null, null);
    }

    public Incompatibility(List<Term> rawTerms, Incompatibility parent1, Incompatibility parent2) {
        this(rawTerms, Cause.CONFLICT, parent1, parent2, null);
    }

    public Incompatibility(List<Term> rawTerms, Cause cause, String externalReason) {
        this(rawTerms, cause, null, null, externalReason);
    }

    private Incompatibility(List<Term> rawTerms, Cause cause,
                            Incompatibility parent1, Incompatibility parent2,
                            String externalReason) {
        // Both null checks run before mergeByPackage, so a null list fails with a "terms" message
        // rather than a NullPointerException inside the loop.
        Objects.requireNonNull(rawTerms, "terms");
        Objects.requireNonNull(cause,    "cause");
        // Merge per-package so each package appears at most once.
        this.terms = Collections.unmodifiableList(mergeByPackage(rawTerms));
        this.cause = cause;
        this.parent1 = parent1;
        this.parent2 = parent2;
        this.externalReason = externalReason;
    }

    public List<Term> terms()               { return terms; }
    public Cause cause()                    { return cause; }
    public Incompatibility parent1()        { return parent1; }
    public Incompatibility parent2()        { return parent2; }
    public String externalReason()          { return externalReason; }

    /** True when this incompatibility is the marker for a definitive failure. */
    public boolean isFailure() {
        // After merging, "empty terms" means we have a definite contradiction.
        if (terms.isEmpty()) return true;
        // A single positive term covering every version is also a failure.
        if (terms.size() == 1) {
            Term t = terms.get(0);
            // The match is by equals against VersionRange.all(). A positive range that covers
            // every version but is not equal to all() is not treated as a failure.
            return t.isPositive() && t.range().equals(VersionRange.all());
        }
        return false;
    }

    /**
     * Keeps the first-seen package order, so toString and renderChain list packages in input
     * order. Repeated terms for one package are intersected into one positive term.
     */
    private static List<Term> mergeByPackage(List<Term> rawTerms) {
        LinkedHashMap<String, Term> byPackage = new LinkedHashMap<>();
        for (Term t : rawTerms) {
            Term existing = byPackage.get(t.packageName());
            if (existing == null) {
                byPackage.put(t.packageName(), t);
                continue;
            }
            Term merged = existing.intersect(t);
            // Term.intersect returns null on an empty intersection. The package then keeps a
            // positive term over the empty range, which no version satisfies, so the
            // incompatibility can never hold; a later term for the same package keeps it empty.
            if (merged == null) {
                byPackage.put(t.packageName(), new Term(t.packageName(), VersionRange.empty(), true));
            } else {
                byPackage.put(t.packageName(), merged);
            }
        }
        return new ArrayList<>(byPackage.values());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Incompatibility[");
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(terms.get(i));
        }
        sb.append("] (").append(cause).append(')');
        return sb.toString();
    }

    /**
     * Recursively render the incompatibility chain into a small text diagram
     * suitable for embedding in {@link ResolutionFailureException}.
     */
    public String renderChain() {
        StringBuilder sb = new StringBuilder();
        renderInto(sb, 0, new IdentityHashMap<>());
        return sb.toString();
    }

    private void renderInto(StringBuilder sb, int depth, Map<Incompatibility, Boolean> seen) {
        // The identity map makes each incompatibility print once, even when it is reached through
        // both parents. This also keeps the recursion finite when parents are shared.
        if (seen.containsKey(this)) return;
        seen.put(this, Boolean.TRUE);
        // The indent is two spaces per depth level, so a parent prints one level deeper than its
        // child. For example, depth 2 gets four spaces.
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(this).append('\n');
        if (parent1 != null) parent1.renderInto(sb, depth + 1, seen);
        if (parent2 != null) parent2.renderInto(sb, depth + 1, seen);
    }
}
