package com.jalsalix.apac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A set of values of {@link Version Version} that satisfy zero or
 * more upper and lower bounds.  Provides mathematical set operations, allowing
 * for simplifying multiple ranges, as well as testing whether a
 * {@code Version} is a member of the range.
 *
 * <p>The {@link Version Version} class can be used and compared independent of
 * {@code VersionRange}.  It models a {@code MAJOR.MINOR.PATCH} version, with
 * numeric ordering between its components.</p>
 *
 * <p>{@code VersionRange}, in turn, gives a set of versions which used instead
 * determine if any given {@code Version} is "in" the set.  These range
 * boundaries can be defined via the {@link #parse(String) parse} method, as
 * well as through three of the various kinds of set-theoretical operations:
 * union, intersection, and difference &ndash; represented by calls of
 * {@link #union(VersionRange) union}, {@link #intersect(VersionRange)
 * intersect} and {@link #difference(VersionRange) difference}.</p>
 */
public final class VersionRange {

    /**
     * Kept sorted by low bound, free of empty intervals, and with no two intervals that touch or
     * overlap, because every public way in builds the list through normalize or a single
     * hand-built interval. complement() and equals() both rely on this canonical form.
     */
    private final List<Interval> intervals;

    private VersionRange(List<Interval> intervals) {
        this.intervals = intervals;
    }

    /**
     * Returns a range for which no {@code Version} is a valid member.
     *
     * @return never {@code null}.
     */
    public static VersionRange empty() {
        return new VersionRange(new ArrayList<>());
    }

    /**
     * Returns the inclusive range of all versions, starting at
     * {@link Version#ZERO 0.0.0}.
     *
     * @return never {@code null}.
     */
    public static VersionRange all() {

        List<Interval> all = new ArrayList<>();
        all.add(new Interval(Version.ZERO, true, null, false));

        return new VersionRange(all);
    }

    /**
     * Parses a {@code VersionRange} from a string defining bounds using
     * supported range expressions.
     *
     * @param input the range string, such as {@code "1.*"} or
     *              {@code ">=1.0.0 <2.0.0"}; never {@code null}.
     * @return a {@code VersionRange} represented by the input.
     * @throws IllegalArgumentException if the string {@code input} defines a
     *                                  range which does not parse cleanly.
     */
    public static VersionRange parse(String input) {

        if (input == null) {
            throw new IllegalArgumentException("range must not be null");
        }

        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("range must not be empty");
        }

        // First check known-but-unsupported tokens so the error message is
        // specific to what the caller likely intended to express.
        if (trimmed.contains("||")) {
            throw new IllegalArgumentException("OR ranges (||) are not "
                    + "supported; use a single ANDed range");
        }

        if (trimmed.contains("^")) {
            throw new IllegalArgumentException("the ^ operator is not "
                    + "supported; use the wildcard syntax (e.g. 1.* or 1.4.*) "
                    + "or an explicit comparator range (e.g. >=1.0.0 <2.0.0)");
        }

        if (trimmed.contains("~")) {
            throw new IllegalArgumentException("the ~ operator is not "
                    + "supported; use the wildcard syntax (e.g. 1.4.* ) "
                    + "or an explicit comparator range");
        }

        // After trim(), this split never yields an empty leading token, so each token is a real
        // comparator or a version.
        String[] tokens = trimmed.split("\\s+");

        // A lone token with no comparator is an exact version or a wildcard. Anything else is
        // ANDed comparators, so "1.0.0 2.0.0" fails in parseComparatorTokens.
        if (tokens.length == 1 && !startsWithComparator(tokens[0])) {
            return parseSingleToken(tokens[0]);
        }

        return parseComparatorTokens(tokens);
    }

    private static VersionRange parseSingleToken(String token) {

        if (token.equals("*")) {
            return all();
        }

        if (token.contains("*")) {
            return parseWildcard(token);
        }

        // Exact version: single point, matched only by that exact Version.
        Version v = Version.parse(token);

        List<Interval> out = new ArrayList<>();
        // Stored as [v, v+patch) rather than the point [v, v]. For example, "1.2.3" becomes
        // >=1.2.3 <1.2.4, which holds exactly one version because components are integers. A patch
        // at Integer.MAX_VALUE overflows to negative in bumpPatch and throws.
        out.add(new Interval(v, true, v.bumpPatch(), false));

        return new VersionRange(out);
    }

    private static VersionRange parseWildcard(String token) {

        // The limit -1 keeps trailing empty parts, so "1." yields an empty component that
        // parseComponent rejects. A token with three concrete components and a '*' elsewhere
        // cannot reach this point without failing on a non-'*' part.
        String[] parts = token.split("\\.", -1);
        if (parts.length == 0 || parts.length > 3) {
            throw new IllegalArgumentException("invalid wildcard: '"
                    + token + "'");
        }

        // Once we see a '*', all remaining tokens must be '*' as well.
        boolean seenWildcard = false;
        int[] vals = new int[3];

        for (int i = 0; i < parts.length; i++) {

            if (parts[i].equals("*")) {
                seenWildcard = true;
                continue;
            }

            if (seenWildcard) {
                throw new IllegalArgumentException("wildcards must appear "
                        + "only as trailing components: '" + token + "'");
            }

            // Components after the first '*' are never parsed here, because any non-'*' part after
            // a '*' throws before this line.
            vals[i] = parseComponent(parts[i], token);
        }

        // Count how many leading components were specified.
        int specifiedComponents = 0;
        // Counts the components before the first '*'. "1.2.*" gives 2, and "1.*.*" gives 1. A
        // count of 3 cannot happen because the token contains '*'.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) {
                break;
            }
            specifiedComponents++;
        }

        Version low;
        Version high;

        if (specifiedComponents == 1) {

            // Trailing-two wildcard: treat as MAJOR.x.y.
            low = new Version(vals[0], 0, 0);
            // For example, "1.*" gives >=1.0.0 <2.0.0. A major at Integer.MAX_VALUE overflows to
            // negative here and is rejected by the Version constructor.
            high = new Version(vals[0] + 1, 0, 0);

        } else if (specifiedComponents == 2) {

            // Trailing-one wildcard: treat as MAJOR.MINOR.x
            low = new Version(vals[0], vals[1], 0);
            // For example, "1.4.*" gives >=1.4.0 <1.5.0.
            high = new Version(vals[0], vals[1] + 1, 0);

        } else {

            // Only wildcards were specified (e.g. "*.*"); matches all versions.
            return all();
        }

        List<Interval> out = new ArrayList<>();
        out.add(new Interval(low, true, high, false));

        return new VersionRange(out);
    }

    private static VersionRange parseComparatorTokens(String[] tokens) {

        // Starting from all() makes intersect act as AND across tokens. Contradictory tokens such
        // as ">2.0.0 <1.0.0" yield the empty range rather than an error.
        VersionRange acc = all();

        for (String token : tokens) {

            if (!startsWithComparator(token)) {
                throw new IllegalArgumentException("comparator range tokens "
                        + "must start with >=, <=, >, or <: '" + token + "'");
            }

            acc = acc.intersect(parseComparator(token));
        }

        return acc;
    }

    private static boolean startsWithComparator(String token) {
        return token.startsWith(">=")
                || token.startsWith("<=")
                || token.startsWith(">")
                || token.startsWith("<");
    }

    private static VersionRange parseComparator(String token) {

        String op, rest;

        // Two-character operators are checked first. Otherwise ">=1.0.0" would be split as ">"
        // with the rest "=1.0.0", which Version.parse rejects.
        if (token.startsWith(">=") || token.startsWith("<=")) {
            op = token.substring(0, 2);
            rest = token.substring(2);
        } else {
            // Single-char operator: '>' or '<'.
            op = token.substring(0, 1);
            rest = token.substring(1);
        }

        Version v = Version.parse(rest);

        List<Interval> out = new ArrayList<>();

        switch (op) {
            case ">=":
                // An unbounded-above, lower-inclusive interval: all versions
                // from v moving upward.
                out.add(new Interval(v, true, null, false));
                break;

            case ">":
                // Same as above, but in this case we exclude lower bound
                // matches.
                out.add(new Interval(v, false, null, false));
                break;

            case "<":
                // A bounded interval ranging from 0.0.0 (exclusive upper
                // bound).
                out.add(new Interval(Version.ZERO, true, v, false));
                break;

            case "<=":
                // A bounded interval ranging from 0.0.0 (inclusive upper
                // bound).
                out.add(new Interval(Version.ZERO, true, v, true));
                break;

            // Unreachable for tokens that passed startsWithComparator, since every prefix it
            // accepts is handled above.
            default:
                throw new IllegalArgumentException("unknown comparator: '" + op
                        + "'");
        }

        return new VersionRange(out);
    }

    static int parseComponent(String raw, String original) {

        if (raw.isEmpty()) {
            throw new IllegalArgumentException("empty version component in '"
                    + original + "'");
        }

        // Only ASCII digits are allowed, which rejects signs such as "+1" or "-1" that
        // Integer.parseInt would accept. So a NumberFormatException below can only mean the value
        // overflows int.
        for (int i = 0; i < raw.length(); i++) {

            char c = raw.charAt(i);

            if (c < '0' || c > '9') {
                throw new IllegalArgumentException("non-numeric version "
                        + "component '" + raw + "' in '" + original + "'");
            }
        }

        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("version component too large "
                    + "in '" + original + "'");
        }
    }

    /**
     * Returns {@code true} if {@code v} is a member of this range, {@code
     * false} otherwise.
     *
     * @param v a given version instance; never {@code null}.
     * @return {@code true} if the given value {@code v} is in this range,
     *         {@code false} otherwise.
     */
    public boolean contains(Version v) {

        Objects.requireNonNull(v, "version");

        for (Interval i : intervals) {
            if (i.contains(v)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Indicates whether this range is empty, that is, when it contains no
     * interval.
     *
     * @return {@code true} if empty with no interval, {@code false} otherwise.
     */
    public boolean isEmpty() {
        return intervals.isEmpty();
    }

    /**
     * Returns the union of this range as well as another provided range.
     *
     * @param other never {@code null}.
     * @return the equivalent of this set of ranges inclusively ORed with
     *         {@code other}.
     */
    public VersionRange union(VersionRange other) {

        Objects.requireNonNull(other, "other");

        List<Interval> merged = new ArrayList<>();
        merged.addAll(this.intervals);
        merged.addAll(other.intervals);

        // Concatenating the two lists breaks the order and disjointness, so normalize restores the
        // canonical form.
        return new VersionRange(normalize(merged));
    }

    /**
     * Returns the intersection of this range as well as another provided range.
     *
     * @param other never {@code null}.
     * @return a {@code VersionRange} equivalent of this set of ranges
     *         exclusively ANDed with {@code other}.
     */
    public VersionRange intersect(VersionRange other) {

        Objects.requireNonNull(other, "other");

        List<Interval> out = new ArrayList<>();

        for (Interval a : this.intervals) {
            for (Interval b : other.intervals) {
                // Pairwise intersection of two disjoint lists is itself disjoint, but the results
                // arrive unsorted. normalize restores the order.
                Interval inter = a.intersect(b);
                if (inter != null) {
                    out.add(inter);
                }
            }
        }

        return new VersionRange(normalize(out));
    }

    /**
     * Returns a difference based on a subtraction of this range minus another
     * provided range.
     *
     * @param other never {@code null}.
     * @return a {@code VersionRange} which represents intervals found in this
     *         set of ranges with values that are in {@code other} removed.
     */
    public VersionRange difference(VersionRange other) {

        Objects.requireNonNull(other, "other");

        // A minus B is computed as A intersected with the complement of B within [0.0.0,
        // +infinity). This needs the sorted, disjoint form that complement() expects.
        return this.intersect(other.complement());
    }

    // Returns the complement of this range, bounded below by Version.ZERO.
    // Since this library treats 0.0.0 as the floor of the version space
    // (wildcards like "0.*" describe a non-empty interval starting there),
    // the complement begins at Version.ZERO inclusive.
    private VersionRange complement() {

        List<Interval> out = new ArrayList<>();

        // The complement starts at 0.0.0 inclusive, so if this range starts at >=0.0.0 the first
        // gap is empty and is dropped by normalize.
        Version cursor = Version.ZERO;
        boolean cursorInclusive = true; // first region starts at 0.0.0.

        for (Interval i : intervals) {

            // This walk is correct only because intervals are sorted and disjoint, so the cursor
            // never moves backward.
            int cmp = cursor.compareTo(i.low);

            // A gap also exists when the cursor sits exactly on i.low and the cursor is inclusive
            // while i.low is not. For example, after a range ending below 2.0.0, the next interval
            // ">2.0.0" leaves 2.0.0 itself uncovered, giving the point interval [2.0.0, 2.0.0].
            if (cmp < 0 || (cmp == 0 && cursorInclusive && !i.lowInclusive)) {

                // Gap between cursor and i.low.
                out.add(new Interval(cursor, cursorInclusive, i.low,
                        !i.lowInclusive));
            }

            if (i.high == null) {

                // This interval is unbounded above, leaving nothing uncovered
                // beyond it.
                cursor = null;
                // Nothing lies beyond an unbounded interval, and a null cursor tells the step
                // below to add no tail.
                break;
            }

            cursor = i.high;
            // Continue the cursor past i.high into uncovered space; the new
            // region is inclusive exactly when i.high was exclusive.
            cursorInclusive = !i.highInclusive;
        }

        if (cursor != null) {

            // The tail beyond the last covered interval's high bound extends
            // to infinity.
            out.add(new Interval(cursor, cursorInclusive, null, false));
        }

        return new VersionRange(normalize(out));
    }

    private static List<Interval> normalize(List<Interval> raw) {

        List<Interval> filtered = new ArrayList<>(raw.size());

        for (Interval i : raw) {
            if (!i.isEmpty()) {
                filtered.add(i);
            }
        }

        // Sorting by low, with the inclusive bound first at equal lows, lets the merge pass
        // compare each interval only with the last one kept. An inclusive low at the same version
        // covers more, so it must become the base of the merged interval.
        filtered.sort((a, b) -> {

            int cmp = a.low.compareTo(b.low);
            if (cmp != 0) {
                return cmp;
            }

            // At equal lows, prefer the inclusive lower bound first.
            return Boolean.compare(!a.lowInclusive, !b.lowInclusive);
        });

        List<Interval> out = new ArrayList<>(filtered.size());

        for (Interval i : filtered) {

            if (out.isEmpty()) {
                out.add(i);
                continue;
            }

            Interval last = out.get(out.size() - 1);
            // The merged interval keeps last.low, which is valid only because of the sort. The
            // incoming interval's low is never below last.low, and at an equal low its
            // inclusiveness is never stronger.
            Interval merged = last.mergeIfTouchingOrOverlapping(i);

            if (merged != null) {
                out.set(out.size() - 1, merged);
            } else {
                out.add(i);
            }
        }

        return out;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof VersionRange that)) {
            return false;
        }

        // Comparing lists is a true set equality only because both sides are normalized. ">=1.0.0
        // <2.0.0" and ">=1.0.0 <=1.9.9" still differ, even though they hold the same integer
        // versions.
        return this.intervals.equals(that.intervals);
    }

    @Override
    public int hashCode() {
        return intervals.hashCode();
    }

    @Override
    public String toString() {

        if (intervals.isEmpty()) {
            return "{}";
        }

        if (intervals.size() == 1 && intervals.get(0).isAll()) {
            return "*";
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < intervals.size(); i++) {

            if (i > 0) {
                // Produces the "||" form that parse rejects, so toString output with more than one
                // interval cannot be parsed back.
                sb.append(" || ");
            }

            sb.append(intervals.get(i).toString());
        }

        return sb.toString();
    }

    /**
     * Identifies a three-component version represented as
     * {@code MAJOR.MINOR.PATCH}.  Provides natural ordering based on the public
     * {@code Comparable} contract.
     */
    public static final class Version implements Comparable<Version> {

        /**
         * A sentinel representing the minimum Version, zero across all
         * components.
         */
        public static final Version ZERO = new Version(0, 0, 0);

        /**
         * The major version component; least frequent for numeric movement.
         */
        public final int major;

        /**
         * The minor version component.
         */
        public final int minor;

        /**
         * the patch version component; most frequent for numeric movement.
         */
        public final int patch;

        /**
         * Constructs a three-component {@link Version Version} using the
         * semantic identifiers {@code major}.{@code minor}.{@code patch}.
         *
         * @param major the first component; must be non-negative.
         * @param minor the second component; must be non-negative.
         * @param patch the third component; must be non-negative.
         *
         * @throws IllegalArgumentException if any component is negative.
         */
        public Version(int major, int minor, int patch) {

            if (major < 0 || minor < 0 || patch < 0) {
                throw new IllegalArgumentException(
                        "version components must be non-negative: "
                        + major + "." + minor + "." + patch);
            }

            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Parses a Version out of the string {@code input}.
         *
         * @param input a version string, such as {@code 1.4.0}; never
         *              {@code null}.
         * @return a {@code Version} instance represented by the given input.
         * @throws IllegalArgumentException if {@code input} is {@code null}, it
         *                                  does not contain three components
         *                                  of non-negative integers (separated
         *                                  by the '.' character).
         */
        public static Version parse(String input) {

            if (input == null) {
                throw new IllegalArgumentException("version must not be null");
            }

            String trimmed = input.trim();
            if (trimmed.isEmpty()) {
                throw new IllegalArgumentException("version must not be empty");
            }

            // Reject prerelease and build-metadata segments with a specific
            // error instead of the ambiguous "non-numeric component".
            if (trimmed.contains("-") || trimmed.contains("+")) {
                throw new IllegalArgumentException("prerelease and "
                        + "build-metadata segments are not supported: '"
                        + input + "'");
            }

            String[] parts = trimmed.split("\\.", -1);
            // Exactly three parts are required. Wildcards and shorter forms are handled only in
            // VersionRange.parse, never here.
            if (parts.length != 3) {
                throw new IllegalArgumentException("version must have exactly "
                        + "three components (MAJOR.MINOR.PATCH): '"
                        + input + "'");
            }

            int ma = VersionRange.parseComponent(parts[0], input);
            int mi = VersionRange.parseComponent(parts[1], input);
            int pa = VersionRange.parseComponent(parts[2], input);

            return new Version(ma, mi, pa);
        }

        /**
         * Returns a new Version with the patch component increased by one,
         * leaving the major and minor portions unchanged.
         *
         * @return the new {@code Version} instance which is one higher for
         *         patch components.
         */
        public Version bumpPatch() {
            return new Version(major, minor, patch + 1);
        }

        @Override
        public int compareTo(Version o) {

            int cmp = Integer.compare(this.major, o.major);
            if (cmp != 0) {
                return cmp;
            }

            cmp = Integer.compare(this.minor, o.minor);
            if (cmp != 0) {
                return cmp;
            }

            return Integer.compare(this.patch, o.patch);
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (!(o instanceof Version v)) {
                return false;
            }

            return major == v.major
                    && minor == v.minor
                    && patch == v.patch;
        }

        @Override
        public int hashCode() {
            return Objects.hash(major, minor, patch);
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }

    static final class Interval {

        final Version low;
        final boolean lowInclusive;
        final Version high; // null means +infinity (unbounded above)
        /**
         * Every constructor sets this to false when high is null, so equals and hashCode stay
         * consistent for unbounded intervals.
         */
        final boolean highInclusive; // ignored when high is null

        Interval(Version low, boolean lowInclusive, Version high,
                boolean highInclusive) {
            this.low = Objects.requireNonNull(low, "low");
            this.lowInclusive = lowInclusive;
            this.high = high;
            this.highInclusive = highInclusive;
        }

        boolean isEmpty() {

            if (this.high == null) {
                return false;
            }

            int cmp = this.low.compareTo(this.high);

            if (cmp > 0) {
                return true;
            }

            if (cmp < 0) {
                return false;
            }

            // low == high: empty unless both bounds are inclusive.
            return !(this.lowInclusive && this.highInclusive);
        }

        boolean isAll() {
            return this.low.equals(Version.ZERO) && this.lowInclusive
                    && this.high == null;
        }

        boolean contains(Version v) {

            int lo = v.compareTo(this.low);

            if (lo < 0 || (lo == 0 && !this.lowInclusive)) {
                return false;
            }

            if (this.high == null) {
                return true;
            }

            int hi = v.compareTo(this.high);

            if (hi < 0) {
                return true;
            }

            if (hi == 0) {
                return this.highInclusive;
            }

            return false;
        }

        Interval intersect(Interval other) {

            Version newLow;
            boolean newLowIncl;

            int lowCmp = this.low.compareTo(other.low);

            if (lowCmp > 0) {
                newLow = this.low;
                newLowIncl = this.lowInclusive;
            } else if (lowCmp < 0) {
                newLow = other.low;
                newLowIncl = other.lowInclusive;
            } else {
                newLow = this.low;
                // At equal lows the intersection is inclusive only if both sides are. For example,
                // ">=1.0.0" and ">1.0.0" give ">1.0.0".
                newLowIncl = this.lowInclusive && other.lowInclusive;
            }

            Version newHigh;
            boolean newHighIncl;

            if (this.high == null && other.high == null) {

                newHigh = null;
                newHighIncl = false;

            } else if (this.high == null) {

                newHigh = other.high;
                newHighIncl = other.highInclusive;

            } else if (other.high == null) {

                newHigh = this.high;
                newHighIncl = this.highInclusive;

            } else {

                int highCmp = this.high.compareTo(other.high);

                if (highCmp < 0) {
                    newHigh = this.high;
                    newHighIncl = this.highInclusive;
                } else if (highCmp > 0) {
                    newHigh = other.high;
                    newHighIncl = other.highInclusive;
                } else {
                    newHigh = this.high;
                    newHighIncl = this.highInclusive && other.highInclusive;
                }
            }

            Interval result = new Interval(newLow, newLowIncl, newHigh,
                    newHighIncl);

            // Disjoint inputs produce low > high, or a single exclusive point. These come back as
            // null so callers can skip them.
            return result.isEmpty() ? null : result;
        }

        Interval mergeIfTouchingOrOverlapping(Interval other) {

            // Unbounded above means the sorted 'other', which starts at or after this.low, is
            // fully covered. A fresh copy is returned rather than this.
            if (this.high == null) {
                // This already reaches infinity above; the union is just this.
                return new Interval(this.low, this.lowInclusive, null, false);
            }

            int cmp = this.high.compareTo(other.low);

            if (cmp < 0) {
                // disjoint with a gap.
                return null;
            }

            // ">1.0.0" and "<1.0.0" both leave out 1.0.0, so the two must stay separate. If either
            // side is inclusive at the shared bound, the ranges join.
            if (cmp == 0 && !this.highInclusive && !other.lowInclusive) {
                // touching ranges but both exclusive at the boundary leaves a
                // gap.
                return null;
            }

            // merged: union, extending high to the larger of the two.
            Version newHigh;
            boolean newHighIncl;

            if (other.high == null) {

                newHigh = null;
                newHighIncl = false;

            } else {

                int hcmp = this.high.compareTo(other.high);

                if (hcmp >= 0) {

                    newHigh = this.high;
                    // At equal highs, the result is inclusive if either side is, since this is a
                    // union. In intersect the rule uses AND instead.
                    newHighIncl = this.highInclusive
                            || (hcmp == 0 && other.highInclusive);

                } else {

                    newHigh = other.high;
                    newHighIncl = other.highInclusive;
                }
            }

            return new Interval(this.low, this.lowInclusive, newHigh,
                    newHighIncl);
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (!(o instanceof Interval that)) {
                return false;
            }

            return this.lowInclusive == that.lowInclusive
                    && this.highInclusive == that.highInclusive
                    && this.low.equals(that.low)
                    && Objects.equals(this.high, that.high);
        }

        @Override
        public int hashCode() {
            return Objects.hash(low, lowInclusive, high, highInclusive);
        }

        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();

            sb.append(this.lowInclusive ? ">=" : ">").append(this.low);

            if (this.high != null) {
                sb.append(' ')
                        .append(this.highInclusive ? "<=" : "<")
                        .append(this.high);
            }

            return sb.toString();
        }
    }

    List<Interval> intervalsForTesting() {
        return Collections.unmodifiableList(intervals);
    }

    static VersionRange ofIntervalsForTesting(Interval... ints) {
        // Goes through normalize, so tests observe the same canonical form that the public
        // operations produce.
        return new VersionRange(normalize(new ArrayList<>(Arrays.asList(ints))));
    }
}
