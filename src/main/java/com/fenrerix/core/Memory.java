/*
 * Estimates the bytes a primitive array occupies as element size times length plus a fixed 4. The
 * length methods invert that estimate to find how many elements fit in a given byte size.
 */
package com.fenrerix.core;

public final class Memory {

    private Memory() {}

    public static long sizeOfDoubleArray(final long length) {
        // Shifting left by 3 multiplies by 8, so 10 doubles give 80 + 4 = 84.
        return (length << 3) + 4;
    }
    public static long sizeOfLongArray(final long length) {
        return (length << 3) + 4;
    }
    public static long sizeOfIntArray(final long length) {
        return (length << 2) + 4;
    }
    public static long sizeOfFloatArray(final long length) {
        return (length << 2) + 4;
    }
    public static long sizeOfCharArray(final long length) {
        return (length << 1) + 4;
    }
    public static long sizeOfShortArray(final long length) {
        return (length << 1) + 4;
    }
    public static long sizeOfByteArray(final long length) {
        return length + 4;
    }
    public static int doubleArrayLength(final long size) {
        // Integer division drops a partial element, so 87 bytes gives (87 - 4) / 8 = 10 doubles.
        return (int)((size-4)/8);
    }
    public static int longArrayLength(final long size) {
        return (int)((size-4)/8);
    }
    public static int intArrayLength(final long size) {
        return (int)((size-4)/4);
    }
    public static int floatArrayLength(final long size) {
        return (int)((size-4)/4);
    }
    public static int charArrayLength(final long size) {
        return (int)((size-4)/2);
    }
    public static int shortArrayLength(final long size) {
        return (int)((size-4)/2);
    }
    public static int byteArrayLength(final long size) {
        return (int)(size-4);
    }
}
