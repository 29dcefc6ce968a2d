/*
 * Splits a Java version string on every non-digit character into integer components and compares
 * versions component by component, treating absent components as zero. Two shared instances, built
 * from the "java.vm.version" and "java.version" system properties when the class loads, back the
 * static getters, and the isJava helpers read the runtime one. Equality and hashing use only the
 * parsed numbers, not the string.
 */
package com.fenrerix.core;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation for a java runtime version.
 */
public final class JavaVersion implements Comparable<JavaVersion> {

    private final static Logger logger = LoggerFactory.getLogger(JavaVersion.class);
    private final static JavaVersion vmVersion = new JavaVersion(System.getProperty("java.vm.version"));
    private final static JavaVersion runtimeVersion = new JavaVersion(System.getProperty("java.version"));

    private final int[] versionNumbers;
    private final String versionString;

    public JavaVersion(final String versionString) {
        this.versionString = versionString;
        // Each non-digit ends a component, so "1.8.0_181" gives [1, 8, 0, 181], while "11-ea+28"
        // gives ["11", "", "", "", "28"]; the empty pieces keep their default 0, so the final 28
        // lands at index 4.
        final String[] numberStrings = versionString.split("\\D");
        this.versionNumbers = new int[numberStrings.length];
        for (int i = 0; i < numberStrings.length; i++) {
            try {
                final String numberString = numberStrings[i];
                if (numberString != null && numberString.length() != 0) {
                    // Only digits reach this call, so a value is never negative; a run of digits
                    // beyond int range throws, is logged below, and leaves that component at 0.
                    versionNumbers[i] = Integer.parseInt(numberString);
                }
            } catch (NumberFormatException ex) {
                logger.error("Error parsing version string: " + versionString + ": " + ex);
            }
        }
    }

    /**
     * Return the version of the java virtual machine.
     *
     * @return java vm version
     */
    public static JavaVersion getVMVersion() {
        return vmVersion;
    }

    /**
     * Return the version of the java runtime environment.
     *
     * @return java runtime version
     */
    public static JavaVersion getREVersion() {
        return runtimeVersion;
    }

    public static boolean isJava12OrLater() {
        return getREVersion().getMajor() >= 12;
    }

    public static boolean isJava11OrLater() {
        return getREVersion().getMajor() >= 11;
    }

    public static boolean isJava10OrLater() {
        return getREVersion().getMajor() >= 10;
    }

    public static boolean isJava9OrLater() {
        return getREVersion().getMajor() >= 9;
    }

    public static boolean isJava8OrLater() {
        // Runtimes before 9 report strings like "1.8.0_181", so the feature release is the second
        // component; from 9 on it is the first.
        return isJava9OrLater() || getREVersion().getMinor() >= 8;
    }

    public static boolean isJava7OrLater() {
        return isJava9OrLater() || getREVersion().getMinor() >= 7;
    }

    public static boolean isJava6OrLater() {
        return isJava9OrLater() || getREVersion().getMinor() >= 6;
    }

    /**
     * Compares only the second component, matching the "1.6" form of runtimes before 9.
     */
    public static boolean isJava6() {
        return getREVersion().getMinor() == 6;
    }

    public static boolean isJava7() {
        return getREVersion().getMinor() == 7;
    }

    public static boolean isJava8() {
        return getREVersion().getMinor() == 8;
    }

    /**
     * From 9 on, the feature release is the first component.
     */
    public static boolean isJava9() {
        return getREVersion().getMajor() == 9;
    }

    public static boolean isJava10() {
        return getREVersion().getMajor() == 10;
    }

    public static boolean isJava11() {
        return getREVersion().getMajor() == 11;
    }

    public static boolean isJava12() {
        return getREVersion().getMajor() == 12;
    }

    public final int getMajor() {
        return getComponent(0);
    }

    public final int getMinor() {
        return getComponent(1);
    }

    public final int getSecurity() {
        return getComponent(2);
    }

    public final int getPatch() {
        return getComponent(3);
    }

    public final int getBuild() {
        return getComponent(4);
    }

    /**
     * An index past the parsed components yields 0, so "11" reports minor, security, patch and
     * build as 0.
     */
    private int getComponent(final int index) {
        if (versionNumbers.length > index)
            return versionNumbers[index];
        else
            return 0;
    }

    public final String getVersionString() {
        return versionString;
    }

    @Override
    public final int compareTo(final JavaVersion other) {
        // Loops over the longer array so a trailing component decides; "1.8" against "1.8.0_181"
        // reaches index 3, where 0 - 181 = -181 makes it lower.
        final int max = Math.max(other.versionNumbers.length, versionNumbers.length);
        for (int i=0; i<max; i++) {
            // Both components are non-negative, so the subtraction cannot overflow.
            final int difference = getComponent(i) - other.getComponent(i);
            if (difference != 0) return difference;
        }
        return 0;
    }

    public final boolean isLowerThan(final JavaVersion other) {
        return compareTo(other) < 0;
    }

    public final boolean isGreaterThan(final JavaVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final JavaVersion that = (JavaVersion) o;

        // Unlike compareTo, arrays of different length are unequal here, so "11" and "11.0"
        // compare as 0 yet are not equal.
        if (!Arrays.equals(versionNumbers, that.versionNumbers)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(versionNumbers);
    }

    @Override
    public final String toString() {
        return "JavaVersion[" + versionString + "]";
    }

}
