package com.fenrerix.core.dbus;

import java.util.List;

/**
 * A D-Bus variant: a value together with its type signature.
 */
public final class Variant {

    private final org.freedesktop.dbus.types.Variant<?> variant;

    /**
     * @param signature the D-Bus type signature of the value, e.g. {@code (iiibiiay)}.
     * @param value     the value; a struct is given as a List of its members.
     */
    public Variant(final String signature, final Object value) {
        this(new org.freedesktop.dbus.types.Variant<>(
                signature.startsWith("(") && value instanceof List<?> members ? members.toArray() : value, signature));
    }

    private Variant(final org.freedesktop.dbus.types.Variant<?> variant) {
        this.variant = variant;
    }

    /**
     * A variant whose signature follows from the value's type, e.g. {@code s} for a String.
     *
     * @param value the value
     * @return the variant
     */
    public static Variant of(final Object value) {
        return new Variant(new org.freedesktop.dbus.types.Variant<>(value));
    }

    org.freedesktop.dbus.types.Variant<?> toDBus() {
        return variant;
    }
}
