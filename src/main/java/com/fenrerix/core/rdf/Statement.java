/*
 * Holds one RDF triple of subject, predicate and object, none of which may be null. Equality and
 * hash code combine all three parts, and toString prints them in triple form wrapped in
 * "Statement{...}".
 */
package com.fenrerix.core.rdf;

import java.util.Objects;

public class Statement {

    private final Value subject;
    private final Value predicate;
    private final Value object;

    public Statement(final Value subject, final Value predicate, final Value object) {
        // Failing fast here lets equals and hashCode call the three parts without null checks.
        Objects.requireNonNull(subject, "Subject mus not be null");
        Objects.requireNonNull(predicate, "Predicate must not be null");
        Objects.requireNonNull(object, "Object must not be null");
        this.subject = subject;
        this.predicate = predicate;
        this.object = object;
    }

    public Value getSubject() {
        return subject;
    }

    public Value getObject() {
        return object;
    }

    public Value getPredicate() {
        return predicate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, so an instance of a subclass never equals a plain Statement.
        if (o == null || getClass() != o.getClass()) return false;

        Statement statement = (Statement) o;

        if (!subject.equals(statement.subject)) return false;
        if (!predicate.equals(statement.predicate)) return false;
        return object.equals(statement.object);

    }

    @Override
    public int hashCode() {
        int result = subject.hashCode();
        result = 31 * result + predicate.hashCode();
        result = 31 * result + object.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Statement{" +
                subject + ' '
                + predicate + ' '
                + object + " .}";
    }
}
