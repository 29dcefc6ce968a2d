/*
 * Wraps the text of an RDF term, such as a URI, as an interned string. Equality and hash code go
 * by the text alone, and toString wraps it in angle brackets.
 */
package com.fenrerix.core.rdf;

public class Value {

    private final String text;

    public Value(String text) {
        // interned so that equal values share one string instance
        this.text = text.intern();
    }

    public String get() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Value value = (Value) o;

        return !(text != null ? !text.equals(value.text) : value.text != null);

    }

    @Override
    public int hashCode() {
        return text != null ? text.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "<" + text + ">";
    }
}
