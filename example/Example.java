/*
 * Stems two related English words with one Snowball stemmer and prints both stems and their edit
 * distance, next to the distance between the raw words, so the effect of stemming shows side by
 * side.
 */
import java.util.Locale;

import com.fenrerix.core.lang.Levenshtein;
import com.fenrerix.core.lang.SnowballStemmer;
import com.fenrerix.core.lang.Stemmer;

/** The README's example: stems two words and prints their Levenshtein distance. */
public class Example {
    public static void main(String[] args) {
        final Stemmer stemmer = SnowballStemmer.create(Locale.ENGLISH);
        final String a = stemmer.stem("connections");
        final String b = stemmer.stem("connecting");
        System.out.println(a + " / " + b + ": distance " + Levenshtein.distance(a, b)
            + " (unstemmed " + Levenshtein.distance("connections", "connecting") + ")");
    }
}
