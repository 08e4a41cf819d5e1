package com.jalsalix.apac.resolve;

import com.jalsalix.apac.VersionRange;
import com.jalsalix.apac.VersionRange.Version;

import java.util.Objects;

/**
 * A Term is either a positive or negative statement about a (package, range)
 * pair. Negative terms let the solver encode "X cannot be installed at a
 * version in Y" in a uniform way:
 *
 * <ul>
 *   <li>{@code Term(packageName="foo", range=[2,3), positive=true}  ⇒ "foo must be in [2,3)".</li>
 *   <li>{@code Term(packageName="foo", range=[2,3), positive=false} ⇒ "foo cannot be in [2,3)".</li>
 * </ul>
 *
 * <p>This class is immutable; conflict-resolution mutates the underlying
 * partial-solution, not the terms themselves.
 */
public final class Term {

    private final String        packageName;
    private final VersionRange   range;
    private final boolean       positive;

    public Term(String packageName, VersionRange range, boolean positive) {
        this.packageName = Objects.requireNonNull(packageName, "packageName");
        this.range       = Objects.requireNonNull(range,       "range");
        this.positive    = positive;
    }

    public String packageName() { return packageName; }
    public VersionRange range()  { return range; }
    public boolean isPositive() { return positive; }

    /** Returns the logical negation of this term. */
    public Term inverse() {
        return new Term(packageName, range, !positive);
    }

    /**
     * The "narrowing" interpretation: a positive term narrows the package to
     * its range; a negative term excludes that range.
     */
    public VersionRange satisfyingSet() {
        // A negative term is expressed as the complement of its range within all versions. For
        // example, "not [2,3)" is satisfied by everything outside [2,3).
        return positive ? range : VersionRange.all().difference(range);
    }

    /** True iff a candidate version satisfies this term (same package assumed). */
    public boolean satisfiedBy(Version version) {
        return satisfyingSet().contains(version);
    }

    /**
     * True iff this term <em>implies</em> the other term — i.e. every version
     * satisfied by {@code this} is also satisfied by {@code other}. Used by
     * conflict resolution to decide when one term is subsumed.
     *
     * Returns false for terms about different packages.
     */
    public boolean satisfies(Term other) {
        // Implication between different packages is always false, never an exception. This differs
        // from relation, intersect and difference, which throw.
        if (!packageName.equals(other.packageName)) return false;
        // this ⊆ other iff this.satisfyingSet \ other.satisfyingSet is empty
        VersionRange diff = satisfyingSet().difference(other.satisfyingSet());
        return diff.isEmpty();
    }

    /**
     * Three-way relation between this term's satisfying set and another
     * term's satisfying set (the most commonly-used relations during unit
     * propagation).
     */
    public Relation relation(Term other) {
        if (!packageName.equals(other.packageName)) {
            throw new IllegalArgumentException(
                "relation requires terms about the same package: "
                    + packageName + " vs " + other.packageName);
        }
        VersionRange a = satisfyingSet();
        VersionRange b = other.satisfyingSet();
        VersionRange inter = a.intersect(b);
        // Disjointness is checked first, so an empty satisfying set reports DISJOINT rather than
        // SUBSET.
        if (inter.isEmpty()) return Relation.DISJOINT;
        VersionRange diff  = a.difference(b);
        // Here the sets overlap and nothing of this term lies outside the other, so this term
        // implies the other.
        if (diff.isEmpty()) return Relation.SUBSET;
        return Relation.OVERLAPPING;
    }

    /** Intersect with another term — same package. The result is positive, or null if empty. */
    public Term intersect(Term other) {
        if (!packageName.equals(other.packageName)) {
            throw new IllegalArgumentException("intersect requires terms about the same package");
        }
        VersionRange combined = satisfyingSet().intersect(other.satisfyingSet());
        if (combined.isEmpty()) return null;
        // The result is always positive, whatever the signs of the inputs. Two negative terms give
        // a positive term over what is left of their complements.
        return new Term(packageName, combined, true);
    }

    /** Subtract another term from this one. The result is positive, or null if empty. */
    public Term difference(Term other) {
        if (!packageName.equals(other.packageName)) {
            throw new IllegalArgumentException("difference requires terms about the same package");
        }
        VersionRange diff = satisfyingSet().difference(other.satisfyingSet());
        if (diff.isEmpty()) return null;
        return new Term(packageName, diff, true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Term)) return false;
        Term t = (Term) o;
        // Equality compares the stated range and sign, not the satisfying set. "not X" and
        // "complement of X" are therefore unequal, even though they allow the same versions.
        return positive == t.positive
            && packageName.equals(t.packageName)
            && range.equals(t.range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, range, positive);
    }

    @Override
    public String toString() {
        return (positive ? "" : "not ") + packageName + " " + range;
    }

    public enum Relation {
        /** Every version of this is also a version of other (subset). */
        SUBSET,
        /** No overlap between this and other. */
        DISJOINT,
        /** At least one overlap, but this is not a subset of other. */
        OVERLAPPING
    }
}
