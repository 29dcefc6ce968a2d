/*
 * Wraps Snowball stemming programs behind the Stemmer interface and picks one by language code. A
 * static table maps two-letter language codes to program classes. create looks up a locale's
 * language in that table, and allStemmers builds one stemmer per entry plus a Porter one; both
 * instantiate reflectively. Each instance owns one program, and stem writes the word into that
 * program's buffer, runs it and reads the buffer back.
 */
package com.fenrerix.core.lang;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.German2Stemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.ItalianStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

/**
 * SnowballStemmer uses the {@link org.tartarus.snowball} library to create stemmers.
 *
 * @see	org.tartarus.snowball
 *
 */
public class SnowballStemmer implements Stemmer {

    private static final Logger logger = LoggerFactory.getLogger(SnowballStemmer.class);

    private SnowballProgram program;

    /**
     * Holds fifteen codes, matched exactly against Locale.getLanguage(), where "de" maps to the
     * German2 variant; it is filled once in the static block and only read afterwards.
     */
    private static final Map<String,Class<?>> stemmerClasses = new HashMap<>();
    static {
        stemmerClasses.put("da", DanishStemmer.class);
        stemmerClasses.put("nl", DutchStemmer.class);
        stemmerClasses.put("en", EnglishStemmer.class);
        stemmerClasses.put("fi", FinnishStemmer.class);
        stemmerClasses.put("fr", FrenchStemmer.class);
        stemmerClasses.put("de", German2Stemmer.class);
        stemmerClasses.put("hu", HungarianStemmer.class);
        stemmerClasses.put("it", ItalianStemmer.class);
        stemmerClasses.put("no", NorwegianStemmer.class);
        stemmerClasses.put("pt", PortugueseStemmer.class);
        stemmerClasses.put("ro", RomanianStemmer.class);
        stemmerClasses.put("ru", RussianStemmer.class);
        stemmerClasses.put("es", SpanishStemmer.class);
        stemmerClasses.put("sv", SwedishStemmer.class);
        stemmerClasses.put("tr", TurkishStemmer.class);
    }

    /**
     * Constructor.
     *
     * @param program snowball program
     */
	private SnowballStemmer(SnowballProgram program) {
		this.program = program;
	}

    public static Stemmer[] allStemmers() {
        // Has one slot per mapped class plus a final slot for Porter, so 15 entries give an array
        // of 16; HashMap iteration order decides the order of the first 15 slots.
        final Stemmer[] result = new Stemmer[stemmerClasses.size()+1];
        final Iterator<Class<?>> itClass = stemmerClasses.values().iterator();
        for (int i=0; i<stemmerClasses.size(); ++i) {
            try {
                result[i] = new SnowballStemmer((SnowballProgram) itClass.next().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                // A class that cannot be instantiated is logged and its slot stays null; the
                // iterator has already advanced, so the remaining slots still line up.
                logger.error(e.toString(), e);
            }
        }
        result[result.length-1] = new SnowballStemmer(new org.tartarus.snowball.ext.PorterStemmer());
        return result;
    }

    public static Stemmer create(final Locale locale) {
        try {
            final Class<?> stemmerClass;
            // A language without an entry, such as "ja", or a failed instantiation falls through
            // to the Porter program below.
            if ((stemmerClass = stemmerClasses.get(locale.getLanguage())) != null) {
                return new SnowballStemmer((SnowballProgram)stemmerClass.newInstance());
            }
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error(e.toString(), e);
        }
        return new SnowballStemmer(new org.tartarus.snowball.ext.PorterStemmer());
    }

    /**
     * Stems a word.
     *
     * @param	str word
     * @return stemmed word
     */
	@Override
	public String stem(final String str) {
		// The program holds the word in an internal buffer, so these three calls must run in this
		// order with no other stem on the same instance in between; the result is whatever the
		// stem step left in that buffer.
		program.setCurrent(str);
		program.stem();
		return program.getCurrent();
	}
	
}
