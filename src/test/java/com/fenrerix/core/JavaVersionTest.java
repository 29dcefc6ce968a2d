/*
 * Checks that JavaVersion agrees with the running JVM, and how it parses and orders version
 * strings. It also checks Memory's array size arithmetic.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JavaVersionTest {

    @Test
    void runningVersion() {
        assertEquals(Runtime.version().feature(), JavaVersion.getREVersion().getMajor());
        assertTrue(JavaVersion.isJava8OrLater() && JavaVersion.isJava7OrLater() && JavaVersion.isJava6OrLater());
        assertTrue(JavaVersion.isJava9OrLater());
        // The running JVM is 9 or later, so the exact Java 8 check must be false.
        assertFalse(JavaVersion.isJava8());
    }

    @Test
    void parseAndCompare() {
        // In the legacy "1.x" form, minor is the 8 and patch is the number after the underscore.
        final JavaVersion eight = new JavaVersion("1.8.0_181");
        assertEquals(8, eight.getMinor());
        assertEquals(181, eight.getPatch());
        // A hyphen before the build number is read the same as an underscore.
        assertEquals(eight, new JavaVersion("1.8.0-181"));
        // Missing trailing parts rank lower, so "11" comes before "11.0.1".
        assertTrue(new JavaVersion("11").isLowerThan(new JavaVersion("11.0.1")));
        assertTrue(new JavaVersion("25.0.1").isGreaterThan(eight));
        // A major number too large for an int is read as 0 rather than failing.
        assertEquals(0, new JavaVersion("99999999999.1").getMajor());
    }

    @Test
    void arraySizes() {
        // Ten ints take 10 × 4 = 40 bytes, plus 4 more, which gives 44. intArrayLength inverts
        // this.
        assertEquals(44, Memory.sizeOfIntArray(10));
        assertEquals(10, Memory.intArrayLength(44));
        // (47 − 4) / 8 = 5.375 doubles, rounded down to 5.
        assertEquals(5, Memory.doubleArrayLength(47));
        assertEquals(Memory.sizeOfLongArray(3), Memory.sizeOfDoubleArray(3));
    }
}
