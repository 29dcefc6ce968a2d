/*
 * Parses a simple line-oriented form of Turtle into Statements, one per call to readStatement.
 * Each line is trimmed and split into tokens, then either recorded as a prefix or turned into a
 * statement. Blank, comment and prefix lines yield nothing, and reading continues with the next
 * line. The last character of a line ('.', ';' or ',') decides how much of the subject and
 * predicate carries over to the next line. That carried state lives in the subject and predicate
 * fields, and every line must hold two to four tokens.
 */
package com.fenrerix.core.rdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TurtleReader implements StatementReader {

    private final BufferedReader reader;
    private final Pattern literalPattern = Pattern.compile("\"((?:[^\\\\]|\\\\.)*?)\"(\\S*)");
    /**
     * Maps a prefix name without its colon to the namespace URI without angle brackets.
     */
    private Map<String, String> prefixes = new HashMap<>();
    /**
     * Subject and predicate carried over from earlier lines. Both are null after a line ending in
     * '.', and predicate is also null after a line ending in ';'.
     */
    private Value subject;
    private Value predicate;
    /**
     * Used only while valueCaching is on. It maps expanded text to one shared Value, so repeated
     * URIs do not create new objects.
     */
    private final Map<String, Value> valueCache = new HashMap<>();
    private boolean valueCaching = true;


    public TurtleReader(Reader reader) {
        this.reader = (reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader));
    }

    @Override
    public boolean isValueCaching() {
        return valueCaching;
    }

    @Override
    public void setValueCaching(boolean valueCaching) {
        this.valueCaching = valueCaching;
    }

    @Override
    public Statement readStatement() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            Statement statement;
            if ((statement = preProcess(line.trim())) != null) {
                return statement;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Returns null for blank, comment and prefix lines. Otherwise it returns one statement, or
     * throws IOException when the token count is not 2, 3 or 4.
     */
    protected Statement preProcess(String line) throws IOException {
        if (line.isEmpty()) return null;
        if (line.startsWith("#")) return null; // not ready for multline comments yet
        // split into tokens first
        final List<String> list = new ArrayList<>(5);
        StringBuilder sb = new StringBuilder(line.length());
        boolean inString = false;
        boolean inEscape = false;
        boolean inUri = false;
        // Outside quotes and angle brackets, whitespace ends a token. Inside them every character
        // is kept, and a backslash copies the next character verbatim so an escaped quote does not
        // end a string.
        for (int i = 0, len = line.length(); i < len; i++) {
            char c = line.charAt(i);
            if (inEscape) {
                inEscape = false;
                sb.append(c);
            } else if (inString) {
                switch (c) {
                    case '"':
                        inString = false;
                        break;
                    case '\\':
                        inEscape = true;
                        break;
                }
                sb.append(c);
            } else if (inUri) {
                switch (c) {
                    case '>':
                        inUri = false;
                        break;
                }
                sb.append(c);
            } else {
                switch (c) {
                    case '.':
                    case ';':
                    case ',':
                        // A '.', ';' or ',' that is the last character of the line becomes a token
                        // of its own, so "ex:o." splits into "ex:o" and ".". Elsewhere it stays
                        // inside the token, as in "ex:a.b".
                        if (i == len - 1 && sb.length() > 0) {
                            list.add(sb.toString());
                            sb.setLength(0);
                        }
                        sb.append(c);
                        break;
                    case '<':
                        inUri = true;
                        sb.append(c);
                        break;
                    case '"':
                        inString = true;
                        sb.append(c);
                        break;
                    case '\\':
                        inEscape = true;
                        sb.append(c);
                        break;
                    case ' ':
                    case '\t':
                    case '\r':
                    case '\n':
                        if (sb.length() > 0) {
                            list.add(sb.toString());
                            sb.setLength(0);
                        }
                        break;
                    default:
                        sb.append(c);
                }
            }
        }
        if (sb.length() > 0) {
            list.add(sb.toString());
        }
        final String[] tokens = list.toArray(new String[list.size()]);
        if (line.startsWith("@prefix") || line.startsWith("PREFIX")) {
            prefixes.put(tokens[1].substring(0, tokens[1].length() - 1), tokens[2].substring(1, tokens[2].length() - 1));
        } else {
            Value subject, predicate, object;
            // The terminator is the last character of the trimmed line. Any character other than
            // '.', ';' or ',' leaves the carried subject and predicate untouched.
            char statementType = line.charAt(line.length() - 1);
            // check ; and ,
            if (statementType == ';' && this.subject == null) {
                // First line of a ';' group: remember its subject for the lines that follow.
                this.subject = toValue(expandName(tokens[0]));
            }
            if (statementType == ',' && this.predicate == null) {
                if (this.subject == null) {
                    this.subject = toValue(expandName(tokens[0]));
                }
                // The predicate is the third token from the end: tokens[1] in "s p o ," and
                // tokens[0] in "p o ," after a ';' line.
                this.predicate = toValue(expandName(tokens[tokens.length - 3]));
            }
            if (tokens.length == 2) { // continued statement with subject and predicate shared
                subject = this.subject;
                predicate = this.predicate;
                object = parseValue(expandName(tokens[0]));
            } else if (tokens.length == 3) {
                subject = this.subject;
                predicate = this.predicate != null ? this.predicate : toValue(expandName(tokens[0]));
                object = parseValue(expandName(tokens[1]));
            } else if (tokens.length == 4) {
                subject = this.subject != null ? this.subject : toValue(expandName(tokens[0]));
                predicate = this.predicate != null ? this.predicate : toValue(expandName(tokens[1]));
                object = parseValue(expandName(tokens[2]));
            } else {
                throw new IOException("Syntax error: " + line);
            }
            // Example: "ex:s ex:p ex:o ;" keeps ex:s. "ex:q ex:v ," then sets predicate ex:q and
            // yields ex:s ex:q ex:v. "ex:w ." yields ex:s ex:q ex:w and clears both fields.
            if (statementType == '.') {
                // statement is over
                this.subject = null;
                this.predicate = null;
            }
            if (statementType == ';') {
                // reuse subject
                this.predicate = null;
            }
            return new Statement(subject, predicate, object);
        }
        return null;
    }

    private Value parseValue(String token) {
        if (token.charAt(0) == '\"') {
            Matcher matcher;
            if ((matcher = literalPattern.matcher(token)).matches()) {
                final String tag = matcher.group(2);
                // The literal content is unescaped by NTripleReader.unescape. A datatype suffix is
                // expanded, so "^^xsd:int" becomes "^^" plus the full URI, while a language suffix
                // passes through unchanged. A quoted token that fails the pattern falls through to
                // a plain Value.
                return new Literal(NTripleReader.unescape(matcher.group(1)), tag.startsWith("^^") ? "^^" + expandName(tag.substring(2)) : tag);
            }
        }
        return toValue(token);
    }

    private Value toValue(String s) {
        if (valueCaching) {
            return valueCache.computeIfAbsent(s, t -> new Value(s));
        } else {
            return new Value(s);
        }
    }

    private static String stripBrackets(String token) {
        return token.substring(1, token.length() -1);
    }

    // only handle simple cases at this point
    // will fail for complex URIs
    private String expandName(String token) {
        char ch = token.charAt(0);
        if (ch == '<') return stripBrackets(token);
        switch (ch) {
            case '@' : case '\"' : return token;
            // A lone "a" means rdf:type. A longer token starting with 'a' falls through to the
            // prefix lookup below.
            case 'a' : if (token.length() == 1) return "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
            default:
                int index = token.indexOf(':');
                if (index < 0) return token;
                String prefix = token.substring(0, index);
                String replacement = prefixes.get(prefix);
                return replacement == null ? token : replacement + token.substring(index + 1);
        }
    }
}
