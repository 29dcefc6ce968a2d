/*
 * Checks that a proxy made by WrappingProxyFactory forwards each interface call to a source
 * object. For methods marked @Wrap(String.class), it hands the result to the WrapperFactory
 * registered for String. Brackets marks each wrapped string, so the test can see which results
 * went through it and which overload handled a list, a plain collection or an iterator. Unmarked
 * methods, and marked ones with no registered factory, return the source's result as is.
 */
package com.fenrerix.core.wrap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class WrappingProxyTest {

    public interface Names {
        @Wrap(String.class) String name();
        @Wrap(String.class) List<String> list();
        @Wrap(String.class) Collection<String> collection();
        @Wrap(String.class) Iterator<String> iterator();
        String plain();
        @Wrap(String.class) String fail();
    }

    public static class Source implements Names {
        public String name() { return "a"; }
        public List<String> list() { return List.of("a", "b"); }
        /**
         * An ArrayDeque is a Collection but not a List, so the Collection overload applies to it.
         */
        public Collection<String> collection() { return new ArrayDeque<>(List.of("a", "b")); }
        public Iterator<String> iterator() { return new ArrayDeque<>(List.of("a", "b")).iterator(); }
        public String plain() { return "a"; }
        public String fail() { throw new IllegalStateException("fail"); }
    }

    /** Brackets each string; a collection becomes a set, to tell it from a list. */
    static class Brackets implements WrapperFactory<String> {
        public String wrap(final String target) { return "[" + target + "]"; }
        public Iterable<String> wrap(final Iterable<String> target) {
            return StreamSupport.stream(target.spliterator(), false).map(this::wrap).toList();
        }
        /**
         * Copies the remaining elements, wrapped, into a list and iterates over that copy.
         */
        public Iterator<String> wrap(final Iterator<String> target) {
            final List<String> list = new ArrayList<>();
            target.forEachRemaining(s -> list.add(wrap(s)));
            return list.iterator();
        }
        public ListIterator<String> wrap(final ListIterator<String> target) { throw new UnsupportedOperationException(); }
        public Collection<String> wrap(final Collection<String> target) {
            return target.stream().map(this::wrap).collect(Collectors.toSet());
        }
        public List<String> wrap(final List<String> target) { return target.stream().map(this::wrap).toList(); }
    }

    @Test
    void wrapsPlainListCollectionAndIteratorResults() {
        final Map<Class, WrapperFactory> factories = new HashMap<>();
        factories.put(String.class, new Brackets());
        final Source source = new Source();
        final Names names = new WrappingProxyFactory().create(factories, (Names) source, Names.class);

        assertEquals("[a]", names.name());
        assertEquals(List.of("[a]", "[b]"), names.list());
        // Comparing to Set.of shows that the collection went through the Collection overload, not
        // the List or Iterable one.
        assertEquals(Set.of("[a]", "[b]"), names.collection());
        final Iterator<String> iterator = names.iterator();
        assertEquals("[a]", iterator.next());
        assertEquals("[b]", iterator.next());
        assertEquals("a", names.plain());
        // The proxy also implements WrappingProxy, and getSource returns the very source instance
        // it was made with.
        assertSame(source, ((WrappingProxy<?>) names).getSource());
        // The exception from Source.fail reaches the caller with its own type and message.
        assertEquals("fail", assertThrows(IllegalStateException.class, names::fail).getMessage());
    }

    @Test
    void withoutFactoryResultsPassUnwrapped() {
        // With an empty factory map, the marked list() result comes back unwrapped.
        final Names names = new WrappingProxyFactory().create(new HashMap<>(), (Names) new Source(), Names.class);
        assertEquals(List.of("a", "b"), names.list());
    }
}
