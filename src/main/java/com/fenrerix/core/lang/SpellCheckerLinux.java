/*
 * Checks spelling and suggests corrections through libhunspell, using .dic/.aff dictionary pairs
 * found at construction in a fixed list of directories. The constructor throws
 * UnsupportedOperationException when the library is missing or no dictionary is found; otherwise
 * it keeps a sorted map from dictionary name to .dic path. check and guesses both resolve the
 * language through hunspell(). That method maps an ISO-639-1 or -2 code to the best dictionary
 * key, opens the dictionary once and caches the handle under the instance lock. The cache also
 * stores null for languages that cannot be served. nextWord splits text into runs of letters,
 * keeping inner apostrophes, and only those runs are passed to Hunspell.
 */
package com.fenrerix.core.lang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SpellChecker} for Linux, backed by libhunspell and the hunspell dictionaries found in
 * {@link #DICTIONARY_DIRECTORIES}.
 *
 */
public class SpellCheckerLinux extends SpellChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpellCheckerLinux.class);

    /** Candidate directories that may contain hunspell dictionary files (*.aff/*.dic pairs). */
    static final List<String> DICTIONARY_DIRECTORIES = List.of(
            "/usr/share/hunspell",
            "/usr/share/myspell",
            "/run/host/usr/share/hunspell",
            "/run/host/usr/share/myspell",
            System.getProperty("user.home") + "/.local/share/hunspell");

    /** ISO-639-2 bibliographic codes mapped to their ISO-639-1 equivalents. */
    private static final Map<String, String> ISO_639_2_TO_1 = Map.ofEntries(
            Map.entry("ger", "de"), Map.entry("fre", "fr"), Map.entry("dut", "nl"), Map.entry("cze", "cs"),
            Map.entry("gre", "el"), Map.entry("chi", "zh"), Map.entry("ice", "is"), Map.entry("per", "fa"),
            Map.entry("rum", "ro"), Map.entry("slo", "sk"), Map.entry("alb", "sq"), Map.entry("arm", "hy"),
            Map.entry("baq", "eu"), Map.entry("wel", "cy"), Map.entry("mac", "mk"), Map.entry("may", "ms"),
            Map.entry("bur", "my"), Map.entry("geo", "ka"));

    /**
     * Keys are .dic file names without the extension, such as de_DE or en; the map is fixed after
     * construction.
     */
    private final Map<String, Path> dictionaries;
    /**
     * Handles per requested language string, with null values cached too, so a language without a
     * usable dictionary is resolved and logged only once. Guarded by the synchronized hunspell
     * method.
     */
    private final Map<String, Hunspell> hunspells = new HashMap<>();

    public SpellCheckerLinux() {
        if (!Hunspell.isAvailable()) {
            throw new UnsupportedOperationException("libhunspell is not available");
        }
        this.dictionaries = findDictionaries();
        if (dictionaries.isEmpty()) {
            throw new UnsupportedOperationException("No hunspell dictionaries in " + DICTIONARY_DIRECTORIES);
        }
        LOGGER.info("Using libhunspell with dictionaries {}.", dictionaries.keySet());
    }

    /**
     * Returns the first word at or after startIndex that Hunspell rejects. It returns null if
     * every word passes or the language has no dictionary. Example: for "teh cat" from 0, "teh"
     * (0,3) is tested first; if it is rejected, Range(0,3) is returned, otherwise the scan resumes
     * at 3 and tests "cat".
     */
    @Override
    public Range check(final String str, final int startIndex, final String language) {
        if (str == null) throw new NullPointerException();
        if (startIndex < 0) throw new IllegalArgumentException("startIndex must be >= 0");
        // An empty string always throws here, because no startIndex can be below a length of 0.
        if (startIndex >= str.length()) throw new IllegalArgumentException("startIndex must be < string length");
        final Hunspell hunspell = hunspell(language);
        if (hunspell == null) return null;
        Range word;
        int cursor = startIndex;
        while ((word = nextWord(str, cursor)) != null) {
            if (!hunspell.spell(textOf(str, word))) {
                return word;
            }
            // nextWord never returns an empty range, so the cursor always moves forward and the
            // loop ends.
            cursor = word.getLocation() + word.getLength();
        }
        return null;
    }

    /**
     * Suggests corrections for the first word inside range, or inside the whole string when range
     * is null. Leading non-letters are skipped and any text after that word is ignored. An empty
     * array comes back for an unknown language or text with no letters.
     */
    @Override
    public String[] guesses(final String str, final Range range, final String language) {
        if (str == null) throw new NullPointerException();
        if (range != null && str.length() < range.getLocation() + range.getLength())
            throw new IllegalArgumentException("Range greater than string. String: " + str + ", " + range);
        final Hunspell hunspell = hunspell(language);
        if (hunspell == null) return new String[0];
        final String word = range == null ? str : textOf(str, range);
        // Scanning again narrows, for example, a range text of "(colour," to "colour" before
        // suggestions are requested.
        final Range wordRange = nextWord(word, 0);
        if (wordRange == null) return new String[0];
        return hunspell.suggest(textOf(word, wordRange));
    }

    private static String textOf(final String str, final Range range) {
        return str.substring(range.getLocation(), range.getLocation() + range.getLength());
    }

    /**
     * Synchronized because the cache is a plain HashMap and each language string should open its
     * dictionary at most once. The key is the raw language string, so "de" and "ger" get separate
     * entries.
     */
    private synchronized Hunspell hunspell(final String language) {
        if (hunspells.containsKey(language)) {
            return hunspells.get(language);
        }
        Hunspell hunspell = null;
        final String key = dictionary(dictionaries.keySet(), language);
        if (key == null) {
            LOGGER.info("No hunspell dictionary for language '{}'.", language);
        } else {
            final Path dictionary = dictionaries.get(key);
            final Path affix = affixFor(dictionary);
            if (affix == null) {
                LOGGER.warn("Dictionary {} has no {} file next to it.", dictionary, ".aff");
            } else {
                try {
                    hunspell = Hunspell.open(affix, dictionary);
                } catch (final RuntimeException e) {
                    LOGGER.error("Failed to open dictionary {}.", dictionary, e);
                }
            }
        }
        hunspells.put(language, hunspell);
        return hunspell;
    }

    /** Returns the .aff file belonging to the given .dic file, or null if there is none. */
    private static Path affixFor(final Path dictionary) {
        // Relies on the name ending in .dic, which findDictionaries guarantees; for example
        // de_DE.dic maps to de_DE.aff in the same directory. A missing or unreadable .aff gives
        // null.
        final String fileName = dictionary.getFileName().toString();
        final Path affix = dictionary.resolveSibling(
                fileName.substring(0, fileName.length() - ".dic".length())
                        + ".aff");
        return Files.isReadable(affix) ? affix : null;
    }

    /**
     * Finds the next word at or after fromIndex.
     *
     * @param str       string to read from
     * @param fromIndex start position
     * @return range with length of at least one, or null if no more word can be found
     */
    static Range nextWord(final String str, final int fromIndex) {
        int start = fromIndex;
        while (start < str.length() && !Character.isLetter(str.charAt(start))) {
            start++;
        }
        if (start >= str.length()) return null;
        int end = start;
        while (end < str.length()) {
            final char c = str.charAt(end);
            // An apostrophe joins the word only when a letter follows it, so "it's" stays whole
            // while "dogs'" ends before the apostrophe. Example: nextWord("  it's ok", 0) skips to
            // 2, steps over ' and s together, and returns Range(2,4).
            if (Character.isLetter(c)) {
                end++;
            } else if (isApostrophe(c) && end + 1 < str.length() && Character.isLetter(str.charAt(end + 1))) {
                end += 2; // keep word internal apostrophes
            } else {
                break;
            }
        }
        return new Range(start, end - start);
    }

    private static boolean isApostrophe(final char c) {
        return c == '\'' || c == '\u2019';
    }

    /**
     * Picks the dictionary best matching the given language, preferring locale variants (de_DE, then
     * the first other variant) over generic ones (de).
     *
     * @param available all available dictionary keys (ISO-639-1, optionally with a _COUNTRY suffix)
     * @param language  ISO-639-1 or ISO-639-2 code
     * @return matching dictionary key, or null
     */
    static String dictionary(final Collection<String> available, final String language) {
        final String iso639_1 = iso639_1(language);
        if (iso639_1 == null) return null;
        // Tried first, so "de" picks de_DE over de_AT. Where no such pair exists, as with en_EN,
        // the sorted prefix search runs next and picks en_AU ahead of en_GB or en_US. The bare
        // code is used only when no variant exists.
        final String preferredVariant = iso639_1 + "_" + iso639_1.toUpperCase(Locale.US);
        if (available.contains(preferredVariant)) return preferredVariant;
        final Optional<String> variant = available.stream()
                .filter(key -> key.startsWith(iso639_1 + "_"))
                .sorted()
                .findFirst();
        if (variant.isPresent()) return variant.get();
        return available.contains(iso639_1) ? iso639_1 : null;
    }

    /** Converts ISO-639-1/-2 codes to ISO-639-1, or null for unknown input. */
    static String iso639_1(final String language) {
        if (language == null) return null;
        final String code = language.strip().toLowerCase(Locale.US);
        // Any two-letter input is returned without validation. Inputs of other lengths, such as
        // "de-DE", yield null. Example: " GER " is stripped and lowercased to "ger", which the
        // table maps to "de". Three-letter codes missing from the table go to Languages.getLocale.
        if (code.length() == 2) return code;
        if (code.length() != 3) return null;
        final String bibliographic = ISO_639_2_TO_1.get(code);
        if (bibliographic != null) return bibliographic;
        final Locale locale = Languages.getLocale(code);
        return locale == null ? null : locale.getLanguage();
    }

    /**
     * Directories that are missing are skipped and listing errors are only logged, so the result
     * may be empty, which the constructor turns into an exception.
     */
    private static Map<String, Path> findDictionaries() {
        final Map<String, Path> dictionaries = new TreeMap<>();
        // Directory order matters, because putIfAbsent keeps the first path found for each name; a
        // system de_DE.dic wins over one with the same name under the home directory.
        for (final String directory : DICTIONARY_DIRECTORIES) {
            final Path dir = Path.of(directory);
            if (!Files.isDirectory(dir)) continue;
            try (final Stream<Path> files = Files.list(dir)) {
                files.filter(path -> path.getFileName().toString().endsWith(".dic"))
                        .forEach(path -> {
                            final String fileName = path.getFileName().toString();
                            // The key is the file name without .dic, so en_US.dic is stored under
                            // en_US.
                            dictionaries.putIfAbsent(fileName.substring(0, fileName.length()
                                    - ".dic".length()), path);
                        });
            } catch (final IOException e) {
                LOGGER.warn("Failed to list {}.", dir, e);
            }
        }
        return dictionaries;
    }

}
