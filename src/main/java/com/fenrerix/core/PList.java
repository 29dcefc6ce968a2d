package com.fenrerix.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * PList is a parser for property lists. The parser is usable for xml and binary property lists.
 * For binary files PList will try to call {@code plutil}.
 *
 * @param <R> return type of the <code>getRoot()</code> method.
 */
public class PList<R> {

    /**
     * The handler also accepts the public id "-//Apple//DTD PLIST 1.0//EN", and both ids resolve
     * to the DTD bundled next to this class.
     */
    public static final String APPLE_COMPUTER_DTD_PLIST_1_0_EN = "-//Apple Computer//DTD PLIST 1.0//EN";
    private static final Logger logger = LoggerFactory.getLogger(PList.class);
    /**
     * Set by the handler at the end of the document. It stays null until parse() succeeds, and
     * parse() only runs the parser while it is null.
     */
    private R root;
    /**
     * Null for XML input. For binary input it deletes the temporary files made for the conversion.
     */
    private Runnable cleanup;
    /**
     * Set to null once the first parse() has closed it.
     */
    private InputStream input;
    private String source;

    /**
     * Parse a propertylist located at the given <code>path</code>. The path can denote a XML document or a binary document.
     * Note that the constructor will not do anything other to open the input stream.
     * If you want to read the plist contents, you have to call <code>parse()</code>.
     *
     * @param path path of the plist
     * @throws IOException when an I/O error occurred
     * @throws NullPointerException when <code>path</code> is null
     */
    public PList(final Path path) throws IOException {
        this.source = path.toString();
        if (logger.isDebugEnabled()) logger.debug("Opening plist: " + path);
        final BufferedInputStream bin = new BufferedInputStream(Files.newInputStream(path));
        // isXmlStream resets the stream after peeking, so the parser still sees the XML
        // declaration. On a read error isXmlStream closes bin itself.
        if (isXmlStream(bin)) {
            input = new ValidUTF8FilterInputStream(bin);
        } else {
            // plutil reads the file by its path, so this stream is no longer needed.
            bin.close();
            final Path xmlPath = convertToXml(path);
            // deletes the temporary file once parsing is done or opening it failed
            cleanup = () -> {
                if (xmlPath != null) {
                    try {
                        Files.deleteIfExists(xmlPath);
                    } catch (IOException e) {
                        logger.error(e.toString(), e);
                    }
                }
            };
            try {
                input = new ValidUTF8FilterInputStream(new BufferedInputStream(Files.newInputStream(xmlPath)));
            } catch (IOException e) {
                cleanup.run(); // delete the file
                throw e;
            }
        }
    }

    /**
     * <p>
     *  To optionally monitor progress, you can add a <code>ProgressListener</code>.
     * </p>
     * Parse a propertylist located at the given <code>path</code>. The path can denote a XML document or a binary document.
     * Note that the constructor will not do anything other to open the input stream.
     * If you want to read the plist contents, you have to call <code>parse()</code>.
     * <p>
     *     The implementation makes the following assumption: Parsing of the property list files is basically a stream
     *     process going DOWN the file.
     * </p>
     *
     * @param path path of the plist
     * @param progressListener will receive progress events
     * @throws IOException when an I/O error occurred
     * @throws NullPointerException when <code>path</code> is null
     */
    public PList(final Path path, final ProgressListener progressListener) throws IOException {
        this.source = path.toString();
        if (logger.isDebugEnabled()) logger.debug("Opening plist: " + path);
        final BufferedInputStream bin = new BufferedInputStream(Files.newInputStream(path));
        if (isXmlStream(bin)) {
            // Progress counts the bytes that pass the UTF-8 filter while the total is the file
            // size, so dropped bytes keep the final value below 1.
            final ProgressInputStream progressInputStream = new ProgressInputStream(new ValidUTF8FilterInputStream(bin),
                    Files.size(path));
            // A null listener is allowed; progress is then computed but nobody is notified.
            if (progressListener != null) progressInputStream.addProgressListener(progressListener);
            input = progressInputStream;
        } else {
            bin.close();
            final Path xmlPath = convertToXml(path);
            // deletes the temporary file once parsing is done or opening it failed
            cleanup = () -> {
                if (xmlPath != null) {
                    try {
                        Files.deleteIfExists(xmlPath);
                    } catch (IOException e) {
                        logger.error(e.toString(), e);
                    }
                }
            };
            // progress is measured against the size of the converted XML file
            try {
                final ProgressInputStream progressInputStream = new ProgressInputStream(
                        new ValidUTF8FilterInputStream(new BufferedInputStream(Files.newInputStream(xmlPath))), Files.size(xmlPath));
                if (progressListener != null) progressInputStream.addProgressListener(progressListener);
                input = progressInputStream;
            } catch (IOException e) {
                cleanup.run(); // delete the file
                throw e;
            }
        }
    }

    /**
     * Creates a new parser for the given <code>InputStream</code>. The stream can denote a XML document or a binary document.
     * <p>
     * Note that the stream given to the constructor will be closed when <code>parse()</code> is called,
     * if it contains a XML document.
     * <p>
     * If the given <code>InputStream</code> is not a <code>BufferedInputStream</code>, it will be buffered.
     *
     * @param in {@code InputStream} containing a XML document or binary document
     * @throws IOException when an I/O error occurs
     * @throws NullPointerException when <code>in</code> is null
     */
    public PList(final InputStream in) throws IOException {
        this.source = "[plist stream]";
        if (logger.isDebugEnabled()) logger.debug("Opening plist stream");
        final BufferedInputStream bin;
        // isXmlStream and the UTF-8 filter rely on mark and reset, which BufferedInputStream
        // supports. Reusing the caller's instance keeps any bytes it has already buffered.
        if (in instanceof BufferedInputStream)
            bin = (BufferedInputStream) in;
        else
            bin = new BufferedInputStream(in);
        // In the binary branch the caller's stream is read to its end but not closed here.
        if (isXmlStream(bin))
            input = new ValidUTF8FilterInputStream(bin);
        else {
            // copy the binary plist to a temporary file, so that plutil can convert it
            final Path plist = Files.createTempFile("binary", ".plist");
            final Path xmlPlist;
            try {
                Files.copy(bin, plist, StandardCopyOption.REPLACE_EXISTING);
                xmlPlist = convertToXml(plist);
            } catch (IOException e) {
                // cleanup is not set yet, so the copy is deleted here
                Files.deleteIfExists(plist);
                throw e;
            }
                // deletes both temporary files once parsing is done or opening failed
                cleanup = () -> {
                    if (xmlPlist != null) {
                        try {
                            Files.deleteIfExists(xmlPlist);
                        } catch (IOException e) {
                            logger.error(e.toString(), e);
                        }
                    }
                    if (plist != null) {
                        try {
                            Files.deleteIfExists(plist);
                        } catch (IOException e) {
                            logger.error(e.toString(), e);
                        }
                    }
                };
                try {
                    input = new ValidUTF8FilterInputStream(new BufferedInputStream(Files.newInputStream(xmlPlist)));
                } catch (IOException e) {
                    cleanup.run();
                    throw e;
                }

        }
    }

    /**
     * Start parsing the input.
     *
     * @return top level entity found in the plist
     * @throws IOException when an I/O error occurs
     * @throws ParserConfigurationException if the parser could not be configured properly
     * @throws SAXException if there is a problem with the plist document
     */
    public Object parse() throws IOException, ParserConfigurationException, SAXException {
        // A second call returns the cached root without parsing; by then input is already null.
        if (root == null) {
            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(false);
                // Validation needs the plist DTD, which Handler.resolveEntity serves from the
                // classpath instead of fetching it.
                factory.setValidating(true);
                // do not expand external general or parameter entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // limit entity expansion
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                final SAXParser saxParser = factory.newSAXParser();
                final long t1 = System.currentTimeMillis();
                // The source string becomes the system id reported in parse error messages.
                saxParser.parse(input, new Handler(), source);
                final long t2 = System.currentTimeMillis();
                logger.debug("Parsed " + source + " in " + (t2 - t1) + "ms");
            } finally {
                // Input and temporary files are released whether parsing succeeded or failed. A
                // failure leaves root null.
                if (input != null) {
                    try {
                        input.close();
                        input = null;
                    } catch (IOException e) {
                        logger.error(e.toString(), e);
                    }
                }
                if (cleanup != null) {
                    cleanup.run();
                }
            }
        }
        return root;
    }

    /**
     * Converts a plist file to XML and returns a path to a temporary file.
     * The method uses the external <code>plutil</code> tool to accomplish this.
     *
     * @param path path to a plist binary file
     * @return {@code path} to converted XML file
     * @throws IOException when an I/O error occurs
     */
    private static Path convertToXml(final Path path) throws IOException {
        // The file is created empty beforehand, and plutil writes the converted XML into it
        // through -o.
        final Path result = Files.createTempFile("xml", ".plist");
        if (logger.isDebugEnabled()) logger.debug("Converting " + path + " to XML...");
        // The arguments are passed as an array, so paths containing spaces reach plutil as single
        // arguments. The -s flag keeps plutil quiet.
        final Process process;
        try {
            process = Runtime.getRuntime().exec(new String[]{
                        "plutil",
                        "-convert",
                        "xml1",
                        "-s",
                        "-o",
                        result.toString(),
                        path.toString()});
        } catch (IOException e) {
            // plutil could not be started, so the empty result file is deleted
            Files.deleteIfExists(result);
            throw e;
        }
        // wait for and make sure the conversion is done before returning
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            logger.error(e.toString(), e);
            // stop plutil before deleting its output, so it cannot write the file again
            process.destroy();
            Files.deleteIfExists(result);
            // An interruption reaches the constructor's caller as an IOException.
            throw new IOException(e.toString());
        }
        if (logger.isDebugEnabled()) logger.debug("Converting to XML. Done.");
        return result;
    }

    /**
     * Checks if the given <code>InputStream</code> is a xml input stream or a binary stream.
     *
     * @param in input stream
     * @return true if the stream is a xml stream.
     * @throws IOException when an I/O error occurs
     */
    private static boolean isXmlStream(final InputStream in) throws IOException {

        // Six bytes are exactly the length of "<?xml " including its trailing space.
        final byte[] start = new byte[6];
        try {
            // mark and reset return the stream to where it started, so the peeked bytes are read
            // again by the parser or copied to the temporary file.
            in.mark(start.length);
            in.read(start);
            in.reset();
        } catch (Exception e) {
            logger.error(e.toString(), e);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    logger.error(ioe.toString(), ioe);
                }
            }
            // Exceptions other than IOException are not rethrown; the check then goes on with
            // whatever bytes were read.
            if (e instanceof IOException) throw ((IOException) e);
        }
        final boolean xmlStream = "<?xml ".equals(new String(start));
        if (logger.isDebugEnabled()) logger.debug("plist is xml: " + xmlStream);
        return xmlStream;
    }

    public R getRoot() {
        return root;
    }

    /**
     * <p>
     * This method is called to add an item to a property list array and allows to modify the item.
     * </p>
     * <p>
     * This default implementation simply adds the array item.
     * </p>
     *
     * @param stack stack of parent objects (leaf is last in the list)
     * @param array property list array
     * @param value array entry value
     */
    protected void addArrayItem(final Stack stack, final List<Object> array, final Object value) {
        // The array is on top of the stack when this is called.
        array.add(value);
    }

    /**
     * <p>
     * This method is called to add a property list dictionary entry and allows to modify the item.
     * </p>
     * <p>
     * This default implementation simply adds the dictionary entry.
     * </p>
     *
     * @param stack stack of parent objects (leaf is last in the list)
     * @param dict property list dictionary
     * @param key dictionary key
     * @param value property list dictionary value
     */
    protected void addDictEntry(final Stack stack, final Map<String, Object> dict, final String key, final Object value) {
        // The entry's Entry has already been popped, so the dict is on top of the stack. A
        // duplicate key replaces the earlier value.
        dict.put(key, value);
    }

    /**
     * PLIST comes before the root tag, PLISTOBJECT applies inside an array or at top level, KEY
     * applies inside a dict awaiting a key or its end, and VALUE follows a key.
     */
    private static enum ExpectedToken {PLIST, PLISTOBJECT, KEY, VALUE}

    /**
     * Holds a dictionary key while its value is parsed, and sits on the stack directly above its
     * dict.
     */
    private static class Entry implements Map.Entry {
        private String key;
        private Object value;

        public final String getKeyName() {
            return key;
        }

        public final void setKeyName(final String key) {
            // Interning makes equal key names across many dictionaries share one String instance.
            this.key = key.intern();
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(final Object value) {
            final Object o = this.value;
            // Only String values are interned; containers, numbers, dates and booleans are stored
            // as they are.
            if (value instanceof String)
                this.value = ((String) value).intern();
            else
                this.value = value;
            return o;
        }

        public String toString() {
            return "Entry(" + key + ", " + value + ")";
        }

        @Override
        public Object getKey() {
            return key;
        }
    }

    private class Handler extends DefaultHandler {

        private ExpectedToken state;
        private Stack<Object> stack;
        private List<R> results;
        private StringBuilder text;
        private Locator locator;
        private int elementCount; // counts how many elements were read since thread interrupt check
        private PList owner;

        public Handler() {
            this.state = ExpectedToken.PLIST;
            this.stack = new Stack<>();
            this.results = new ArrayList<>();
            this.owner = PList.this;
        }

        /**
         * A plist element with no object inside leaves results empty, and get(0) then throws
         * IndexOutOfBoundsException.
         */
        public void endDocument() throws SAXException {
            //noinspection unchecked
            owner.root = results.get(0);
        }

        public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
            // When the counter reaches 1000 it is reset to 0, so the check runs about once every
            // thousand start tags. An interrupt aborts parsing and leaves the thread's interrupt
            // flag set.
            if (elementCount++ == 1000) {
                // abort, if parser was asked to do so
                elementCount = 0;
                if (Thread.currentThread().isInterrupted())
                    throw new SAXException("Interruption");
            }
            // A leaf value gets only the text since its own start tag.
            text = new StringBuilder(); // reset
            switch (state) {
                case PLIST:
                    // The top-level object is added to results like an array item, which is where
                    // endDocument finds it.
                    push(results);
                    state = ExpectedToken.PLISTOBJECT;
                    break;
                case PLISTOBJECT:
                    // Leaf tags push nothing here; they are handled when they end.
                    if ("array".equals(qName)) {
                        push(new ArrayList<>());
                        state = ExpectedToken.PLISTOBJECT;
                    } else if ("dict".equals(qName)) {
                        push(new HashMap<String, Object>());
                        state = ExpectedToken.KEY;
                    }
                    break;
                case KEY:
                    if ("key".equals(qName)) {
                        // The entry stays on the stack until its value is complete.
                        push(new Entry());
                    }
                    break;
                case VALUE:
                    if ("array".equals(qName)) {
                        final ArrayList<Object> array = new ArrayList<>();
                        // When the container closes, addValue sets the value again and adds the
                        // entry to the dict.
                        final Entry entry = (Entry) stack.peek();
                        entry.setValue(array);
                        push(array);
                        state = ExpectedToken.PLISTOBJECT;
                    } else if ("dict".equals(qName)) {
                        final HashMap<String, Object> dict = new HashMap<>();
                        final Entry entry = (Entry) stack.peek();
                        entry.setValue(dict);
                        push(dict);
                        state = ExpectedToken.KEY;
                    }
                    break;
            }
        }

        public void endElement(String ns, String localName, String qName) throws SAXException {
            // For a container end tag, str holds only the text after its last child's start and is
            // ignored.
            final String str = text.toString();
            if ("plist".equals(qName))
                return; // last close tag, but we do not care about that

            switch (state) {
                case PLIST:
                    break;
                case PLISTOBJECT:
                    completeElement(qName, str);
                    break;
                case KEY:
                    // In KEY state a dict end tag closes the current dict, and a key end tag names
                    // the entry on top of the stack.
                    if ("dict".equals(qName))
                        closeContainer();
                    else if ("key".equals(qName)) {
                        final Entry entry = (Entry) stack.peek();
                        entry.setKeyName(str);
                        state = ExpectedToken.VALUE;
                    }
                    break;
                case VALUE:
                    completeElement(qName, str);
                    // Only leaf values end in this state, since container values leave VALUE at
                    // their start tag. After a leaf the enclosing dict expects its next key.
                    state = ExpectedToken.KEY;
                    break;
            }
        }

        private void push(Object o) {
            stack.push(o);
        }

        private void closeContainer() {
            // Pops the finished container and hands it to its parent. addValue also pops the Entry
            // when the parent is a dict.
            final Object o = stack.pop();
            addValue(o);
            // The state then follows the new top of the stack: a dict waits for a key, and a list
            // (an array or results) waits for another object.
            final Object on = stack.peek();
            if (on instanceof Map)
                state = ExpectedToken.KEY;
            else if (on instanceof Entry) {
                stack.pop(); // the entry holding the container
                state = ExpectedToken.KEY;
            } else
                state = ExpectedToken.PLISTOBJECT;
        }

        private void completeElement(final String qName, final String str) throws SAXException {
            try {
                if ("array".equals(qName)) {
                    closeContainer();
                } else if ("dict".equals(qName)) {
                    closeContainer();
                } else if ("data".equals(qName)) {
                    // Data stays as its raw element text and is not decoded.
                    addValue(str);
                } else if ("date".equals(qName)) {
                    try {
                        // Only the form with a literal 'T' and a trailing 'Z' is accepted, read as
                        // UTC after trimming whitespace.
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                      final Date date = sdf.parse(str.trim());
                        addValue(date);
                    } catch (Exception e) {
                        throw new SAXParseException("Failed to parse date " + str, locator, e);
                    }
                } else if ("real".equals(qName)) {
                    // Double.valueOf tolerates surrounding whitespace. Long.valueOf rejects
                    // whitespace and values outside the long range. Both failures go to the
                    // RuntimeException handler below.
                    addValue(Double.valueOf(str));
                } else if ("integer".equals(qName)) {
                    addValue(Long.valueOf(str));
                } else if ("string".equals(qName)) {
                    addValue(str.intern());
                } else if ("true".equals(qName)) {
                    addValue(Boolean.TRUE);
                } else if ("false".equals(qName)) {
                    addValue(Boolean.FALSE);
                } else
                    throw new SAXParseException("Unknown or unexpected element: " + qName, locator);

            } catch (RuntimeException e) {
                // Without a locator the position reads -1:-1.
                final String message = "Failed to set the value for <" + qName + ">" + str + "</" + qName + "> at " + getLineNumber() + ":" + getColumnNumber() + " of " + getSystemId();
                logger.error(message, e);
                throw new SAXParseException(message, locator, e);
            }
        }

        private String getSystemId() {
            if (locator == null) return "[unknown systemid]";
            return locator.getSystemId();
        }

        private int getColumnNumber() {
            if (locator == null) return -1;
            return locator.getColumnNumber();
        }

        private int getLineNumber() {
            if (locator == null) return -1;
            return locator.getLineNumber();
        }

        private void addValue(Object o) {
            final Object on = stack.peek();
            if (on instanceof Entry) {
                final Entry e = (Entry) on;
                e.setValue(o);
                // The Entry is popped before the dict entry is added, so the dict is on top for
                // addDictEntry.
                stack.pop();
                final Map<String, Object> d = (Map<String, Object>) stack.peek();
                owner.addDictEntry(stack, d, e.getKeyName(), e.getValue());
            } else if (on instanceof List) {
                final List<Object> l = (List<Object>) on;
                owner.addArrayItem(stack, l, o);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            text.append(ch, start, length);
        }

        /**
         * Every external entity is answered locally, so nothing is fetched from the network.
         */
        public InputSource resolveEntity(final String publicId, final String systemId) throws IOException, SAXException {
            if (logger.isDebugEnabled())
                logger.debug("Looking up " + publicId + " | " + systemId);
            // check if publicid is plist dtd
            if (APPLE_COMPUTER_DTD_PLIST_1_0_EN.equals(publicId) || "-//Apple//DTD PLIST 1.0//EN".equals(publicId)) {
                // redirect systemId to classpath
                final InputStream in = getClass().getResourceAsStream("PropertyList-1.0.dtd");
                assert in != null;
                return new InputSource(in);
            } else {
                if (logger.isDebugEnabled())
                    logger.debug("Failed to resolve " + publicId + " | " + systemId);
                // other external entities are not fetched, they resolve to empty content
                return new InputSource(new StringReader(""));
            }
        }

        @Override
        public void setDocumentLocator(final Locator locator) {
            this.locator = locator;
        }
    }

    /**
     * Passes bytes through, dropping any that are not part of a well-formed 1 to 4 byte UTF-8
     * sequence. The wrapped stream must support mark and reset, which are used to step back after
     * a bad continuation byte.
     */
    public static class ValidUTF8FilterInputStream extends FilterInputStream {

        private byte[] buffer;
        private int position;
        private int limit;

        public ValidUTF8FilterInputStream(final InputStream in) {
            super(in);
            // position is the next buffered byte to hand out and limit is the end of the filtered
            // data.
            buffer = new byte[1024];
        }

        public int read() throws IOException {
            if (position >= limit)
                fill();
            if (position < limit) {
                // The & 0xFF mask keeps byte 0xFF from being read as -1.
                return buffer[position++] & 0xFF;
            } else
                return -1;
        }

        public int read(final byte[] bytes, final int offset, final int length) throws IOException {
            if (position >= limit)
                fill();
            if (position < limit) {
                // Returns at most the buffered bytes, so a short count does not mean end of
                // stream.
                final int read = Math.min(length, limit - position);
                System.arraycopy(buffer, position, bytes, offset, read);
                position += read;
                return read;
            } else
                return -1;
        }

        private void fill() throws IOException {
            // limit stays 0 only at end of input, because dropped bytes do not end the loop.
            limit = 0;
            position = 0;
            // The loop stops with at least 4 free bytes. With 1024 bytes it runs while limit <
            // 1021, so a 4-byte sequence starting at 1020 still fits.
            while (limit < buffer.length - 3) {
                final int b = in.read();
                // no more bytes?
                if (b == -1) break;
                // 7 bit
                if (b <= 0x7F) {
                    buffer[limit++] = (byte) b;
                }
                // 11 bit
                else if (b >> 5 == 0x06) {
                    // Marking before the continuation byte lets a bad one be read again as a
                    // possible lead byte.
                    in.mark(1);
                    final int b2 = in.read();
                    // no more bytes?
                    if (b2 == -1) break;
                    if (b2 >> 6 == 0x02) {
                        buffer[limit++] = (byte) b;
                        buffer[limit++] = (byte) b2;
                    } else {
                        // bad byte, we will ignore it,
                        // reset input stream to the byte after the dropped one.
                        if (logger.isDebugEnabled()) logger.debug("Dropping illegal byte.");
                        in.reset();
                    }
                }
                // 16 bit
                else if (b >> 4 == 0x0E) {
                    in.mark(2);
                    final int b2 = in.read();
                    if (b2 == -1) break;
                    final int b3 = in.read();
                    if (b3 == -1) break;
                    // For example, E2 82 AC gives 0x2000 + 0x80 + 0x2C = 0x20AC.
                    final int value = ((b & 0x0F) << 12) + ((b2 & 0x3F) << 6) + (b3 & 0x3F);
                    // Besides bad continuation bytes, surrogates and U+FFFE/U+FFFF are rejected.
                    if (b2 >> 6 == 0x02 && b3 >> 6 == 0x02 && !isSurrogate(value) && !isNonCharacter(value)) {
                        buffer[limit++] = (byte) b;
                        buffer[limit++] = (byte) b2;
                        buffer[limit++] = (byte) b3;
                    } else {
                        // bad byte, we will ignore it,
                        // reset input stream to the byte after the dropped one.
                        if (logger.isDebugEnabled()) logger.debug("Dropping illegal byte.");
                        in.reset();
                    }
                }
                // 21 bit
                else if (b >> 3 == 0x1E) {
                    in.mark(3);
                    final int b2 = in.read();
                    if (b2 == -1) break;
                    final int b3 = in.read();
                    if (b3 == -1) break;
                    final int b4 = in.read();
                    if (b4 == -1) break;
                    final int value = ((b & 0x07) << 18) + ((b2 & 0x3F) << 12) + ((b3 & 0x3F) << 6) + (b4 & 0x3F);
                    if (b2 >> 6 == 0x02 && b3 >> 6 == 0x02 && b4 >> 6 == 0x02 && !isSurrogate(value) && !isNonCharacter(value)) {
                        buffer[limit++] = (byte) b;
                        buffer[limit++] = (byte) b2;
                        buffer[limit++] = (byte) b3;
                        buffer[limit++] = (byte) b4;
                    } else {
                        // bad byte, we will ignore it,
                        // reset input stream to the byte after the dropped one.
                        if (logger.isDebugEnabled()) logger.debug("Dropping illegal byte.");
                        in.reset();
                    }
                } else {
                    // all bad bytes, we will ignore them,
                    // read next one
                    if (logger.isDebugEnabled())
                        logger.debug("Dropping illegal byte.");
                }
            }
        }

        private static boolean isSurrogate(final int value) {
            return (value >= 0xd800 && value <= 0xdfff);
        }

        private static boolean isNonCharacter(final int value) {
            return value == 0xFFFE || value == 0xFFFF;
        }

        public long skip(final long l) throws IOException {
            if (position >= limit)
                fill();
            // Skips at most the buffered bytes.
            final int skip = (int) Math.min(l, limit - position);
            position += skip;
            return skip;
        }

        public int available() throws IOException {
            // Counts only already filtered bytes; the wrapped stream is not consulted.
            return limit - position;
        }

        /**
         * The buffer cannot be rewound, so mark is ignored and reset always fails.
         */
        public synchronized void mark(final int readLimit) {
        }

        public synchronized void reset() throws IOException {
            throw new IOException("Mark not supported");
        }

        public boolean markSupported() {
            return false;
        }
    }

}
