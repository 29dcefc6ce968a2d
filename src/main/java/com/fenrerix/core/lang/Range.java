package com.fenrerix.core.lang;

/**
 * A span of characters in a string: start location and length.
 */
public class Range {

    private final int location;
    private final int length;

    public Range(final int location, final int length) {
        this.location = location;
        this.length = length;
    }

    public int getLocation() {
        return location;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "Range[location=" + location + ", length=" + length + "]";
    }
}
