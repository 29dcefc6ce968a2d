/*
 * Binds the C API of libhunspell through the foreign function API once, when the class loads, and
 * wraps one native dictionary handle per instance. Bindings.load tries each library name in turn
 * and binds six functions; if no library loads or any function is missing, BINDINGS stays null,
 * isAvailable reports false and open throws. open creates the handle and reads the dictionary's
 * declared encoding. That charset then encodes every word passed to spell and suggest and decodes
 * the suggestions that come back. close destroys the handle and then closes the instance's arena,
 * so spell, suggest and close must not be called again afterwards.
 */
package com.fenrerix.core.lang;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin binding to {@code libhunspell} via the foreign function API ({@link java.lang.foreign}). The native
 * library is resolved dynamically, shared across all dictionaries and entirely
 * optional: {@link #isAvailable()} reports whether the symbols could be bound.
 */
final class Hunspell implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(Hunspell.class);

    // Sonames to try, in this order.
    private static final String[] LIBRARY_NAMES = {
        "libhunspell-1.7.so.0", "libhunspell-1.6.so.0",
        "libhunspell.so.0", "libhunspell.so"
    };

    /**
     * Stands for C int in the function descriptors: the return value of spell and suggest, and the
     * count argument of free_list.
     */
    private static final ValueLayout.OfInt INT_LAYOUT = ValueLayout.JAVA_INT;
    // Address whose target is treated as unbounded, so the pointed-to data can be read directly.
    private static final AddressLayout ADDRESS_LAYOUT =
        ValueLayout.ADDRESS.withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    /**
     * Runs once during class initialisation; null is the single signal that the library or one of
     * its functions could not be bound.
     */
    private static final Bindings BINDINGS = Bindings.load();

    /**
     * Holds the native copies of the two path strings passed to Hunspell_create; it is closed only
     * by close or by a failed open.
     */
    private final Arena arena;
    private final MemorySegment handle;
    private final Charset charset;

    private Hunspell(final Arena arena, final MemorySegment handle, final Charset charset) {
        this.arena = arena;
        this.handle = handle;
        this.charset = charset;
    }

    /** @return {@code true} if {@code libhunspell} could be loaded and bound. */
    static boolean isAvailable() {
        return BINDINGS != null;
    }

    /**
     * Opens {@code dicPath} using the affix data from {@code affPath}.
     */
    static Hunspell open(final Path affPath, final Path dicPath) {
        if (BINDINGS == null) {
            throw new UnsupportedOperationException("libhunspell is not available");
        }
        // A shared arena can be closed from any thread, so close need not run on the thread that
        // called open.
        final Arena arena = Arena.ofShared();
        final MemorySegment handle;
        try {
            handle = (MemorySegment) BINDINGS.create().invokeExact(
                    arena.allocateFrom(affPath.toString()),
                    arena.allocateFrom(dicPath.toString()));
        } catch (final Throwable e) {
            // No instance will own this arena after the throw, so it is closed here to release the
            // path strings.
            arena.close();
            throw new IllegalStateException("Hunspell_create failed for " + dicPath, e);
        }
        // A C NULL can come back as a segment whose address is 0, so both forms are checked.
        if (handle == null || handle.address() == 0) {
            arena.close();
            throw new IllegalStateException("Hunspell_create returned NULL for " + dicPath);
        }
        final Hunspell hunspell = new Hunspell(arena, handle, readEncoding(handle, dicPath));
        LOG.debug("Opened {} with encoding {}.", dicPath, hunspell.charset);
        return hunspell;
    }

    /**
     * Any failure of the native call, a NULL or blank name, or a name this JVM does not recognise
     * falls back to UTF-8 instead of failing the open.
     */
    private static Charset readEncoding(final MemorySegment handle, final Path dicPath) {
        final String name;
        try {
            final MemorySegment address = (MemorySegment) BINDINGS.getDicEncoding().invokeExact(handle);
            name = address == null || address.address() == 0
                ? null
                : address.reinterpret(Long.MAX_VALUE).getString(0, StandardCharsets.US_ASCII);
        } catch (final Throwable e) {
            LOG.warn("Hunspell_get_dic_encoding failed for {}, assuming UTF-8.", dicPath, e);
            return StandardCharsets.UTF_8;
        }
        if (name == null || name.isBlank()) {
            return StandardCharsets.UTF_8;
        }
        try {
            // Surrounding whitespace is stripped first, so a declared " UTF-8 " still resolves.
            return Charset.forName(name.strip());
        } catch (final IllegalCharsetNameException | UnsupportedCharsetException e) {
            LOG.warn("{} declares encoding '{}', which this JVM does not know; assuming UTF-8.", dicPath, name);
            return StandardCharsets.UTF_8;
        }
    }

    /** @param word A word consisting of a single token. */
    boolean spell(final String word) {
        // A confined arena per call frees the encoded word as soon as the check returns.
        try (final Arena call = Arena.ofConfined()) {
            // allocateFrom encodes the word in the dictionary's charset and appends a zero
            // terminator; a nonzero result means the word is spelled correctly.
            return (int) BINDINGS.spell().invokeExact(handle, call.allocateFrom(word, charset)) != 0;
        } catch (final Throwable e) {
            // If the check itself fails, treat the word as correct.
            LOG.error("Hunspell_spell failed for '{}'.", word, e);
            // Returning true means a native failure never flags a word as misspelled.
            return true;
        }
    }

    /** @return The dictionary's suggestions for {@code word}, possibly empty. */
    String[] suggest(final String word) {
        try (final Arena call = Arena.ofConfined()) {
            // A pointer-sized slot into which Hunspell_suggest writes the address of its array of
            // C strings.
            final MemorySegment out = call.allocate(ValueLayout.ADDRESS);
            final int count = (int) BINDINGS.suggest().invokeExact(
                handle, out, call.allocateFrom(word, charset));
            // With a count of zero or less, the method returns before reading the slot, and
            // free_list is not called.
            if (count <= 0) {
                return new String[0];
            }
            // ADDRESS_LAYOUT gives the dereferenced list an unbounded size, so its entries can be
            // read without reinterpreting it.
            final MemorySegment list = out.get(ADDRESS_LAYOUT, 0);
            try {
                final List<String> suggestions = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Entry i is i pointer-widths into the list; with 8-byte pointers, entry 3
                    // starts at byte 24.
                    final MemorySegment entry = list.get(ADDRESS_LAYOUT, (long) i * ValueLayout.ADDRESS.byteSize());
                    // NULL entries are skipped, so the returned array can hold fewer than count
                    // strings.
                    if (entry != null && entry.address() != 0) {
                        suggestions.add(entry.getString(0, charset));
                    }
                }
                return suggestions.toArray(new String[0]);
            } finally {
                // The list belongs to hunspell: hand it back to be freed.
                BINDINGS.freeList().invokeExact(handle, out, count);
            }
        } catch (final Throwable e) {
            LOG.error("Hunspell_suggest failed for '{}'.", word, e);
            return new String[0];
        }
    }

    /** @return The encoding the dictionary declares, or UTF-8 if it is unknown. */
    Charset encoding() {
        return charset;
    }

    @Override
    public void close() {
        try {
            // The handle is destroyed before the arena is closed. A failed destroy is only logged,
            // and the finally block still closes the arena.
            BINDINGS.destroy().invokeExact(handle);
        } catch (final Throwable e) {
            LOG.error("Hunspell_destroy failed.", e);
        } finally {
            arena.close();
        }
    }

    private record Bindings(MethodHandle create, MethodHandle destroy,
                            MethodHandle spell, MethodHandle suggest, MethodHandle freeList,
                            MethodHandle getDicEncoding) {

        static Bindings load() {
            // The global arena is never closed, so the library stays loaded as long as the static
            // BINDINGS that uses it.
            final Arena loaderArena = Arena.global();
            final SymbolLookup lookup = loadLibrary(loaderArena);
            if (lookup == null) {
                return null;
            }
            final Linker linker = Linker.nativeLinker();
            try {
                // A missing function makes bindFunction throw IllegalStateException, which is
                // caught below, so a partly bound record is never built.
                return new Bindings(
                        bindFunction(linker, lookup, "Hunspell_create", FunctionDescriptor.of(
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                        bindFunction(linker, lookup, "Hunspell_destroy", FunctionDescriptor.ofVoid(
                                ValueLayout.ADDRESS)),
                        bindFunction(linker, lookup, "Hunspell_spell", FunctionDescriptor.of(
                                INT_LAYOUT, ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                        bindFunction(linker, lookup, "Hunspell_suggest", FunctionDescriptor.of(
                                INT_LAYOUT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)),
                        bindFunction(linker, lookup, "Hunspell_free_list", FunctionDescriptor.ofVoid(
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS, INT_LAYOUT)),
                        bindFunction(linker, lookup, "Hunspell_get_dic_encoding", FunctionDescriptor.of(
                                ValueLayout.ADDRESS, ValueLayout.ADDRESS)));
            } catch (final RuntimeException e) {
                LOG.warn("libhunspell is present but does not expose the expected C API.", e);
                return null;
            }
        }

        private static SymbolLookup loadLibrary(final Arena loaderArena) {
            for (final String name : LIBRARY_NAMES) {
                try {
                    // libraryLookup throws IllegalArgumentException when the name cannot be
                    // loaded; the loop then tries the next name.
                    final SymbolLookup lookup = SymbolLookup.libraryLookup(name, loaderArena);
                    LOG.info("Loaded {}.", name);
                    return lookup;
                } catch (final IllegalArgumentException e) {
                    LOG.debug("{} not loadable: {}", name, e.getMessage());
                }
            }
            LOG.info("No libhunspell found; spell checking is unavailable.");
            return null;
        }

        private static MethodHandle bindFunction(final Linker linker, final SymbolLookup lookup,
                                                 final String name, final FunctionDescriptor descriptor) {
            final MemorySegment symbol = lookup.find(name).orElseThrow(
                    () -> new IllegalStateException("libhunspell has no " + name));
            return linker.downcallHandle(symbol, descriptor);
        }
    }
}
