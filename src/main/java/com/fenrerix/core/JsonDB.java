/*
 * Stores Java beans in a text file as one JSON object per line, with lines starting with "#" kept
 * as comments. Writing (add, addAll) appends lines built by toJsonObject, which puts the class
 * name under "c" and the bean's properties under "p". read parses each line back, creates the
 * named class through its no-arg constructor and calls setters, converting JSON numbers, arrays
 * and objects to the property types. remove rewrites the whole file through a temp copy and a
 * backup, dropping lines whose text equals the item's serialized form.
 */
package com.fenrerix.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public class JsonDB<T> {

    private static final Logger logger = LoggerFactory.getLogger(JsonDB.class);

    /**
     * Sorts the property descriptors by name before toJsonObject reads them, so properties are
     * visited in name order.
     */
    private static final Comparator beanPropertyComparator = new PropertyDescriptorComparator();

    /**
     * Optional; while null, lines that fail to load in read are logged instead of being passed to
     * a listener.
     */
    private ExceptionListener exceptionListener;
    private Path file;

    /**
     * Creates the file with a "#" header line, which read and remove both skip. A creation failure
     * is only logged, so the first later call on the file throws an IOException instead.
     */
    public JsonDB(final Path file) {
        this.file = file;
        if (Files.notExists(file)) {
            try (final OutputStream os = Files.newOutputStream(file, StandardOpenOption.CREATE)) {
                os.write(("# JsonDB created "+ (new Date()) + "\n").getBytes(UTF_8));
            } catch (IOException e) {
                logger.error("Failed to create JsonDB file", e);
            }
        }
    }

    public Path getFile() {
        return file;
    }

    public ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(final ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * Items are appended to the given collection without clearing it; previousSize lets the final
     * debug message count only the items this call added. Each line is parsed on its own, so one
     * bad line does not stop the rest, but an I/O error while reading propagates.
     */
    public void read(final Collection<T> items) throws IOException {
        if (logger.isDebugEnabled()) logger.debug("Reading JsonDB from " + file + " (size=" + Files.size(file) + "bytes)");
        final int previousSize = items.size();
        final JSONParser parser = new JSONParser();
        try (final BufferedReader in = Files.newBufferedReader(file, UTF_8)) {
            String line = null;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("#") && line.trim().length() != 0) {
                    try {
                        final JSONObject jsonObject = (JSONObject) parser.parse(line);
                        final String className = (String) jsonObject.get("c");
                        final Map properties = (Map) jsonObject.get("p");
                        // The class named in the line must be loadable and have an accessible
                        // no-arg constructor; otherwise the line fails and goes to the listener or
                        // log.
                        final Class<T> clazz = (Class<T>) Class.forName(className);
                        final T item = clazz.newInstance();
                        final BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
                        for (final PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                            final Object jsonValue;
                            // Properties whose key is absent or null in the JSON keep the value
                            // set by the constructor. A line without a "p" object fails here with
                            // a NullPointerException.
                            if ((jsonValue = properties.get(descriptor.getName())) != null) {
                                final Method writeMethod = descriptor.getWriteMethod();
                                if (writeMethod != null) {
                                    final Class propertyType = descriptor.getPropertyType();
                                    // json-simple parses JSON arrays as Lists and objects as Maps.
                                    // Because isAssignableFrom also accepts supertypes, a property
                                    // typed Collection or Object receives a HashSet here, since
                                    // this branch is tested first.
                                    if (jsonValue instanceof List && propertyType.isAssignableFrom(Set.class)) {
                                        writeMethod.invoke(item, new HashSet((List) jsonValue));
                                    } else if (jsonValue instanceof List && propertyType.isAssignableFrom(List.class)) {
                                        writeMethod.invoke(item, new ArrayList((List) jsonValue));
                                    } else if (jsonValue instanceof Map && propertyType.isAssignableFrom(Map.class)) {
                                        writeMethod.invoke(item, new HashMap((Map) jsonValue));
                                    } else if ((jsonValue instanceof Boolean && propertyType == boolean.class) || (propertyType == Boolean.class)) {
                                        writeMethod.invoke(item, (Boolean) jsonValue);
                                    } else if ((jsonValue instanceof Number && propertyType == int.class) || (propertyType == Integer.class)) {
                                        writeMethod.invoke(item, ((Number) jsonValue).intValue());
                                    } else if ((jsonValue instanceof Number && propertyType == long.class) || (propertyType == Long.class)) {
                                        writeMethod.invoke(item, ((Number) jsonValue).longValue());
                                    } else if ((jsonValue instanceof Number && propertyType == short.class) || (propertyType == Short.class)) {
                                        writeMethod.invoke(item, ((Number) jsonValue).shortValue());
                                    } else if ((jsonValue instanceof Number && propertyType == byte.class) || (propertyType == Byte.class)) {
                                        writeMethod.invoke(item, ((Number) jsonValue).byteValue());
                                    } else if ((jsonValue instanceof Number && propertyType == float.class) || (propertyType == Float.class)) {
                                        writeMethod.invoke(item, ((Number) jsonValue).floatValue());
                                    } else if ((jsonValue instanceof Number && propertyType == double.class) || (propertyType == Double.class)) {
                                        writeMethod.invoke(item, ((Number) jsonValue).doubleValue());
                                    } else if (propertyType.isAssignableFrom(jsonValue.getClass())) {
                                        writeMethod.invoke(item, jsonValue);
                                    }
                                } else {
                                    // A key in the JSON whose property has no setter fails the
                                    // whole line. Lines written by toJsonObject do not trigger
                                    // this, because it writes only properties that have both a
                                    // getter and a setter.
                                    throw new NoSuchMethodException("Property: " + item.getClass().getName() + "#" + descriptor.getName());
                                }
                            }
                        }
                        // The item is added only after every property has been set, so a failing
                        // line adds nothing.
                        items.add(item);
                    } catch (Exception e) {
                        if (exceptionListener == null) {
                            logger.error("Failed to parse line: " + line, e);
                        } else {
                            exceptionListener.handleException(line, e);
                        }
                    }
                }
            }
        } finally {
            // Runs even when reading fails, so the count covers the lines loaded before the error.
            if (logger.isDebugEnabled()) logger.debug("Read " + (items.size() - previousSize) + " items from " + file + " (size=" + Files.size(file) + "bytes)");
        }
    }

    /**
     * APPEND without CREATE requires the file to exist, so after clear this throws until the file
     * is created again. Reflection errors from serializing are wrapped in IOException.
     */
    public void add(final T item) throws IOException {
        try (final Writer writer = Files.newBufferedWriter(file, UTF_8, StandardOpenOption.APPEND)) {
            final JSONObject jsonObject = toJsonObject(item);
            writer.write(jsonObject.toJSONString() + "\n");
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IOException(e);
        }
    }

    /**
     * One writer serves all items. If an item fails partway through, closing the writer still
     * flushes the lines already written, so earlier items stay in the file.
     */
    public void addAll(final Collection<T> items) throws IOException {
        try (final Writer writer = Files.newBufferedWriter(file, UTF_8, StandardOpenOption.APPEND)) {
            for (final T item : items) {
                final JSONObject jsonObject = toJsonObject(item);
                writer.write(jsonObject.toJSONString() + "\n");
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IOException(e);
        }
    }

    /**
     * Every line equal to the item's serialized form is dropped, duplicates included, and the
     * result is true if at least one was. Comment and blank lines are copied unchanged.
     */
    public boolean remove(final Object item) throws IOException {
        final Path temp = Paths.get(file.toString() + ".temp");
        final Path backup = Paths.get(file.toString() + "~");
        boolean removed = false;
        try (final BufferedReader reader = Files.newBufferedReader(file, UTF_8);
             final BufferedWriter writer = Files.newBufferedWriter(temp, UTF_8)) {
            // The item is serialized once and compared as exact text, so a stored line matches
            // only if it has exactly the same JSON text.
            final String toBeRemoved = JSONValue.toJSONString(toJsonObject(item));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#")) {
                    if (line.equals(toBeRemoved)) {
                        removed = true;
                        continue;
                    }
                }
                writer.write(line + "\n");
            }
            // Closing here flushes the temp file and releases both handles before the files are
            // moved; the later automatic close has nothing left to do.
            reader.close();
            writer.close();
            // move main file
            Files.move(file, backup);
            // The original file has already been moved to the backup. If the temp file cannot take
            // its place, the backup is moved back and the original error is rethrown; a failed
            // restore is only logged.
            try {
                Files.move(temp, file);
            } catch (IOException e) {
                try {
                    Files.move(backup, file);
                } catch (IOException ee) {
                    logger.error(ee.toString(), ee);
                }
                throw e;
            }
            // The backup is deleted only once the new file is in place.
            Files.deleteIfExists(backup);
            return removed;
        } catch (InvocationTargetException | IntrospectionException | IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Deletes the file without writing a new header, so read and add throw until a new JsonDB is
     * constructed for the path.
     */
    public void clear() throws IOException {
        Files.deleteIfExists(file);
    }

    /**
     * Only properties with both a getter and a setter are written, which leaves out getClass.
     * Collections are copied into a JSONArray and Maps into a JSONObject. Null values are stored
     * as null, and read skips them when loading.
     */
    private static JSONObject toJsonObject(final Object item) throws IntrospectionException, IllegalAccessException, InvocationTargetException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("c", item.getClass().getName());
        final JSONObject properties = new JSONObject();
        jsonObject.put("p", properties);
        final BeanInfo info = Introspector.getBeanInfo(item.getClass());
        // Sorts a clone, so the descriptor array returned by BeanInfo keeps its order.
        final PropertyDescriptor[] descriptors = info.getPropertyDescriptors().clone();
        Arrays.sort(descriptors, beanPropertyComparator);
        for (PropertyDescriptor descriptor : descriptors) {
            if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
                final Object jsonValue;
                if ((jsonValue = descriptor.getReadMethod().invoke(item)) instanceof Collection) {
                    final JSONArray array = new JSONArray();
                    array.addAll((Collection) jsonValue);
                    properties.put(descriptor.getName(), array);
                } else if (jsonValue instanceof Map) {
                    final JSONObject object = new JSONObject();
                    object.putAll((Map) jsonValue);
                    properties.put(descriptor.getName(), object);
                } else {
                    properties.put(descriptor.getName(), jsonValue);
                }
            }
        }
        return jsonObject;
    }

    /**
     * Orders descriptors by String.compareTo on their names, so "age" comes before "name".
     */
    private static class PropertyDescriptorComparator implements Comparator {

        @Override
        public int compare(final Object o1, final Object o2) {
            final PropertyDescriptor d1 = (PropertyDescriptor) o1;
            final PropertyDescriptor d2 = (PropertyDescriptor) o2;
            return d1.getName().compareTo(d2.getName());
        }
    }

    /**
     * Called for each line that read cannot turn into an item, with the raw line and the
     * exception; read moves on to the next line after it returns.
     */
    public interface ExceptionListener {
        public void handleException(final String line, final Exception e);
    }
}
