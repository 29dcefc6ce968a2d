package com.fenrerix.core.rdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RdfTest {

    private static final String XSD_INT = "http://www.w3.org/2001/XMLSchema#int";

    private static List<Statement> readAll(final StatementReader reader) throws IOException {
        final List<Statement> statements = new ArrayList<>();
        try (reader) {
            Statement statement;
            while ((statement = reader.readStatement()) != null) statements.add(statement);
        }
        return statements;
    }

    private static String write(final StatementWriter writer, final StringWriter out, final List<Statement> statements) throws IOException {
        try (writer) {
            for (final Statement statement : statements) writer.write(statement);
        }
        return out.toString();
    }

    @Test
    void nTriplesToTurtleAndBack(@TempDir final Path dir) throws IOException {
        final String nt = String.join("\n",
                "# escapes, a language tag, a typed literal and rdf:type",
                "<http://ex.org/s> <http://ex.org/p> \"a\\tb\\bc\\fd\\ne\\r\\\"q\\\" \\\\ \\u00E9 \\U0001F600\" .",
                "<http://ex.org/s> <http://ex.org/name> \"Haus\"@de .",
                "<http://ex.org/s> <http://ex.org/n> \"5\"^^<" + XSD_INT + "> .",
                "<http://ex.org/t> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://ex.org/C> .",
                "");
        final Path ntFile = Files.writeString(dir.resolve("in.nt"), nt);
        final Path ttlFile = dir.resolve("out.ttl");
        NTripleToTurtle.convert(ntFile.toString(), ttlFile.toString(), "1-0");

        final List<Statement> original = readAll(new NTripleReader(new StringReader(nt)));
        assertEquals(4, original.size());
        assertEquals("a\tb\bc\fd\ne\r\"q\" \\ \u00e9 \uD83D\uDE00", original.get(0).getObject().get());
        assertEquals("de", ((Literal) original.get(1).getObject()).getLanguage());
        assertEquals(XSD_INT, ((Literal) original.get(2).getObject()).getType());

        final String ttl = Files.readString(ttlFile, StandardCharsets.UTF_8);
        assertTrue(ttl.contains("@prefix intl: <http://www.vendor.example/genres/intl/1-0/>"), ttl);
        assertTrue(ttl.contains("<http://ex.org/t> a <http://ex.org/C>"), ttl);
        final List<Statement> fromTurtle = readAll(new TurtleReader(new StringReader(ttl)));
        assertEquals(original, fromTurtle);

        final StringWriter out = new StringWriter();
        final String back = write(new NTripleWriter(out), out, fromTurtle);
        assertTrue(back.contains(" \"5\"^^<" + XSD_INT + "> .\n"), back);
        assertTrue(back.contains(" \"Haus\"@de .\n"), back);
        assertEquals(original, readAll(new NTripleReader(new StringReader(back))));
    }

    @Test
    void typedLiteralsHoldTheBareIri() throws IOException {
        final String ttl = "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
                + "<http://ex.org/s> <http://ex.org/n> \"5\"^^xsd:int ;\n"
                + "   <http://ex.org/m> \"6\"^^<" + XSD_INT + "> ;\n"
                + "   <http://ex.org/o> \"x\" .\n";
        final List<Statement> statements = readAll(new TurtleReader(new StringReader(ttl)));
        final Literal five = new Literal("5", "^^" + XSD_INT);
        assertEquals(five, statements.get(0).getObject());
        assertEquals(XSD_INT, ((Literal) statements.get(1).getObject()).getType());
        assertEquals(Literal.SCHEMA_STRING_TYPE, ((Literal) statements.get(2).getObject()).getType());

        final StringWriter out = new StringWriter();
        final TurtleWriter turtle = new TurtleWriter(out);
        turtle.writePrefix("xsd", "http://www.w3.org/2001/XMLSchema#");
        final String written = write(turtle, out, statements);
        assertTrue(written.contains(" \"5\"^^xsd:int ;\n"), written);
        assertTrue(written.contains(" \"x\" .\n"), written);
        assertEquals(statements, readAll(new TurtleReader(new StringReader(written))));
    }

    @Test
    void literalEndingInBackslashReadsBack() throws IOException {
        final List<Statement> statements = List.of(new Statement(new Value("http://ex.org/s"), new Value("http://ex.org/p"), new Literal("C:\\", null)));
        final StringWriter nt = new StringWriter();
        assertEquals(statements, readAll(new NTripleReader(new StringReader(write(new NTripleWriter(nt), nt, statements)))));
        final StringWriter ttl = new StringWriter();
        assertEquals(statements, readAll(new TurtleReader(new StringReader(write(new TurtleWriter(ttl), ttl, statements)))));
    }
}
