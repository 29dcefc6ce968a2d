/*
 * Pairs a term with its relative frequency and builds such pairs from text. getTermFrequencies
 * normalizes the text, strips punctuation, splits on whitespace and optionally stems. It then
 * drops empty and overlong words and adds each remaining word's share of the total into a map
 * keyed by word. Instances are ordered by frequency and serialize to a one-entry JSON object.
 */
package com.fenrerix.core.lang;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class TermFrequency implements Comparable<TermFrequency>, JSONAware {

    private String term;
    private float frequency;

    public TermFrequency(String term, float frequency) {
        // Frequencies are shares of a positive word count, so zero or negative values are
        // rejected.
        if (frequency <= 0) throw new IllegalArgumentException("Frequency can't be less than or equal to 0");
        this.term = term;
        this.frequency = frequency;
    }

    public static Map<String,TermFrequency> getTermFrequencies(final String text, final Stemmer stemmer) {
        final String nfdString = Normalizer.normalize(text, Normalizer.Form.NFD);
        // NFD splits accented letters into a base letter plus a combining mark, and \p{Punct}
        // matches ASCII punctuation only, so the marks stay in the words. Text that starts with
        // whitespace yields an empty first token, which the filter below removes.
        final String[] words = nfdString.replaceAll("\\p{Punct}", "").split("\\s+");
        if (stemmer != null) {
            for (int i=0; i<words.length; ++i) {
                // Stemming runs before filtering, so the 50-character limit applies to stemmed
                // words.
                words[i] = stemmer.stem(words[i].trim());
            }
        }
        final Map<String, TermFrequency> result = new HashMap<String, TermFrequency>();
        final List<String> cleanedWords = Arrays.stream(words)
            .filter(s -> {
                if (!s.isEmpty()) return true;
                return false;
            })
            .filter(s -> {
                if (s.length() < 50) return true;
                return false;
            })
            .collect(Collectors.toList());
        // Empty text leaves no words, so totalCount is 0, the loop never runs and the map stays
        // empty, and no division by zero occurs.
        final int totalCount = cleanedWords.size();
        for (final String s : cleanedWords) {
            final TermFrequency tf;
            if ((tf = result.get(s)) == null) {
                // Each occurrence adds 1/total: for "a b a" the total is 3, giving a about 0.667
                // and b about 0.333, summed in float.
                result.put(s, new TermFrequency(s, 1f/totalCount));
            } else {
                tf.frequency += 1f/totalCount;
            }
        }
        return result;
    }

    @Override
    public int compareTo(TermFrequency o) {
        if (this.frequency < o.frequency) return -1;
        else if (this.frequency == o.frequency) return 0;
        else return 1;
    }

    public String getTerm() {
        return term;
    }

    public float getFrequency() {
        return frequency;
    }

    @Override
    public String toJSONString() {
        final JSONObject result = new JSONObject();
        // Emits an object whose single key is the term and whose value is the frequency.
        result.put(term, frequency);
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TermFrequency that = (TermFrequency) o;

        if (frequency != that.frequency) return false;
        return term != null ? term.equals(that.term) : that.term == null;
    }

    @Override
    public int hashCode() {
        int result = term != null ? term.hashCode() : 0;
        result = 31 * result + (frequency != +0.0f ? Float.floatToIntBits(frequency) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TermFrequency{" +
            "term='" + term + '\'' +
            ", frequency=" + frequency +
            '}';
    }
}
