/*
 * Checks VersionRange parsing: a major-version wildcard admits versions of that major alone, and a
 * caret range is refused with an IllegalArgumentException whose message begins by naming the
 * operator.
 */
package com.jalsalix.apac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VersionRangeTest {

    @Test
    void wildcardAcceptsItsMajorOnly() {
        VersionRange r = VersionRange.parse("1.*");
        assertTrue(r.contains(VersionRange.Version.parse("1.4.2")));
        assertFalse(r.contains(VersionRange.Version.parse("2.0.0")));
    }

    @Test
    void caretIsRejectedWithItsMessage() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> VersionRange.parse("^1.0.0"));
        assertTrue(e.getMessage().startsWith("the ^ operator is not supported"), e.getMessage());
    }
}
