/*
 * Turns N-Triples text into Statement objects, one per readStatement call, reading line by line
 * until a line matches and returning null at end of input. Each trimmed line passes through the
 * overridable preProcess, then is tried against the literal pattern and then the URI pattern.
 * Every matched part is unescaped; subjects, predicates and URI objects become Values through
 * toValue, which may share instances via the cache unless caching is switched off. Literal objects
 * are always new Literal instances.
 */
package com.fenrerix.core.rdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads n-triples.
 */
public class NTripleReader implements StatementReader {

    private final BufferedReader reader;
    private final Pattern literalPattern = Pattern.compile("<([^>]+)>[ \\t]<([^>]+)>[ \\t]\"((?:[^\\\\]|\\\\.)*?)\"(\\S*)[ \\t]\\..*");
    private final Pattern uriPattern = Pattern.compile("<([^>]+)>[ \\t]<([^>]+)>[ \\t]<([^>]+)>[ \\t]\\..*");
    private boolean valueCaching = true;
    private final Map<String, Value> valueCache = new HashMap<>();

    public NTripleReader(Reader reader) {
        // Wraps only readers that are not already buffered, which readLine needs.
        this.reader = (reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader));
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
        // Blank lines, lines starting with # and lines matching neither pattern are skipped
        // without notice. Null means end of input.
        while ((line = reader.readLine()) != null) {
            String statement;
            // Trimming happens before preProcess, so the hook and the # check both see the line
            // without surrounding whitespace.
            if (!(statement = preProcess(line.trim())).isEmpty() && !statement.startsWith("#")) {
                Matcher matcher;
                // Tried first, because a quoted object cannot match uriPattern.
                if ((matcher = literalPattern.matcher(statement)).matches()) {
                    if (matcher.groupCount() == 3) {
                        return new Statement(toValue(unescape(matcher.group(1))),
                                toValue(unescape(matcher.group(2))),
                                new Literal(unescape(matcher.group(3)), null));
                    } else {
                        return new Statement(toValue(unescape(matcher.group(1))),
                                toValue(unescape(matcher.group(2))),
                                new Literal(unescape(matcher.group(3)), matcher.group(4).replaceFirst("^\\^\\^<(.*)>$", "^^$1")));
                    }
                }
                if ((matcher = uriPattern.matcher(statement)).matches()) {
                    return new Statement(toValue(unescape(matcher.group(1))),
                            toValue(unescape(matcher.group(2))),
                            toValue(unescape(matcher.group(3))));
                }
            }
        }
        return null;
    }

    /**
     * With caching, equal strings map to one shared Value. The cache is never cleared, so it grows
     * with the number of distinct URIs read.
     */
    private Value toValue(String s) {
        if (valueCaching) {
            return valueCache.computeIfAbsent(s, t -> new Value(s));
        } else {
            return new Value(s);
        }
    }

    /**
     * Hook for subclasses. It receives the trimmed line, and an empty or #-prefixed result skips
     * that line.
     */
    protected String preProcess(String line) throws IOException {
        return line;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public static String unescape(String s) {
        // handles escaped t, b, n, r, f, u followed by four and U followed by eight hex digits; any other escaped character is taken as is

        StringBuilder sb = new StringBuilder(s.length());
        boolean escaped = false;
        int hexDigits = 0;
        StringBuilder hex = new StringBuilder(8);
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if (escaped) {
                switch(c) {
                    case 't' :
                        sb.append('\t');
                        break;
                    case 'b' :
                        sb.append('\b');
                        break;
                    case 'n' :
                        sb.append('\n');
                        break;
                    case 'r' :
                        sb.append('\r');
                        break;
                    case 'f' :
                        sb.append('\f');
                        break;
                    case 'u' :
                        hexDigits = 4;
                        break;
                    case 'U' :
                        hexDigits = 8;
                        break;
                    default :
                        sb.append(c);
                        break;
                }
                escaped = false;
            } else if (hexDigits > 0) {
                hex.append(c);
                if (hex.length() == hexDigits) {
                    sb.appendCodePoint(Integer.parseInt(hex.toString(), 16));
                    hexDigits = 0;
                    hex.setLength(0);
                }
            } else {
                switch (c) {
                    case '\\':
                        escaped = true;
                        break;
                    default:
                        sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
