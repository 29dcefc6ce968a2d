package com.fenrerix.core.rdf;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Write n-triples. Hopefully, the output is valid.
 */
public class NTripleWriter implements StatementWriter {

    protected final BufferedWriter writer;

    public NTripleWriter(Writer writer) {
        this.writer = writer instanceof BufferedWriter ? (BufferedWriter)writer : new BufferedWriter(writer);
    }

    @Override
    public void write(Statement statement) throws IOException {
        String subject = processSubject(statement.getSubject());
        String predicate = process(statement.getPredicate());
        writer.write(subject);
        writer.write(' ');
        writer.write(predicate);
        if (statement.getObject() instanceof Literal) {
            writer.write(" \"");
            writer.write(escapeString(statement.getObject().get()));
            writer.write("\"");
            final Literal literal = (Literal) statement.getObject();
            if (literal.getLanguage() != null) {
                writer.write("@" + literal.getLanguage());
            } else if (!Literal.SCHEMA_STRING_TYPE.equals(literal.getType())) {
                // only add explicit type info if it is not just xsd:string
                writer.write("^^" + process(new Value(literal.getType())));
            }
        } else {
            writer.write(' ');
            String object = process(statement.getObject());
            writer.write(object);
        }
        writeEndOfStatement();
    }

    protected void writeEndOfStatement() throws IOException {
        writer.write(" .\n");
    }

    protected String process(Value value) {
        return '<' + escapeString(value.get()) + '>';
    }


    protected String processSubject(Value value) {
        return '<' + escapeString(value.get()) + '>';
    }


    @Override
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }

    private static final String[] unicodeEscapes = new String[] {"\\u0000", "\\u000", "\\u00", "\\u0", "\\u" };

    private static String escapeString(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch > '\u007F') {
                String hex = Integer.toHexString(ch).toUpperCase();
                result.append(unicodeEscapes[hex.length()]);
                result.append(hex);
            } else if (ch == '\n') {
                result.append("\\n");
            } else if (ch == '\r') {
                result.append("\\r");
            } else if (ch == '\"') {
                result.append("\\\"");
            } else if (ch == '\\') {
                result.append("\\\\");
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }
}
