/*
 * Writes statements as Turtle by reusing the N-Triples writer but changing how terms and
 * terminators are produced. Consecutive statements with the same subject are joined with ';', URIs
 * under a registered namespace become prefixed names, and rdf:type is written as "a". Each " ." is
 * deferred until the next prefix line, the next new subject, or close. Prefixes therefore shorten
 * only the statements written after them.
 */
package com.fenrerix.core.rdf;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class TurtleWriter extends NTripleWriter {

    private String last;
    private Map<String, String> prefixes = new HashMap<>();
    private boolean first = true;

    public TurtleWriter(Writer writer) {
        super(writer);
    }

    public void writePrefix(String prefix, String uri) throws IOException {
        if (uri.startsWith("<") && uri.endsWith(">")) {
            writePrefix(prefix, uri.substring(1, uri.length() - 1));
            return;
        }
        if (prefix.endsWith(":")) {
            writePrefix(prefix.substring(0, prefix.length() - 1), uri);
            return;
        }

        prefixes.put(uri, prefix + ":");
        if (!first) super.writeEndOfStatement();
        writer.write("@prefix " + prefix +": <" + uri + ">");
        last = null;
        first = false;
    }
    @Override
    protected void writeEndOfStatement() throws IOException {
        // do nothing
    }

    @Override
    protected String process(Value value) {
        if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type".equals(value.get())) {
            return "a";
        }
        return shortenWithPrefix(value);
    }

    private String shortenWithPrefix(Value value) {
        String text = value.get();
        String prefix;
        if ((prefix = prefixes.keySet().stream().filter(text::startsWith).findFirst().orElse(null)) == null) {
            return super.process(value);
        }
        return text.replace(prefix, prefixes.get(prefix));
    }


    @Override
    protected String processSubject(Value value) {
        // When the subject matches the previous statement, " ;\n   " replaces it, and the
        // predicate and object follow. writePrefix resets last, so a prefix line always starts a
        // new subject block.
        if (last == null || !last.equals(value.get())) {
            last = value.get();
            final String result = first ? shortenWithPrefix(value) : " .\n" + shortenWithPrefix(value);
            first = false;
            return result;
        } else {
            return " ;\n   ";
        }
    }

    @Override
    public void close() throws IOException {
        // Writes the pending " .\n" that writeEndOfStatement skipped, if anything was written.
        if (!first) super.writeEndOfStatement();
        super.close();
    }
}
