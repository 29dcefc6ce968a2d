package com.fenrerix.core.lang;

import com.fenrerix.core.OperatingSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SpellChecker provides spellchecking.
 */
public abstract class SpellChecker {

    /**
     * The suffix completes the implementation class name: "Win" selects SpellCheckerWin, "Linux"
     * selects SpellCheckerLinux and anything else selects SpellCheckerOSX.
     */
    private static final String platformSuffix = (OperatingSystem.isWindows())? "Win" : OperatingSystem.isLinux()? "Linux" : "OSX";
    private static SpellChecker instance;
	private static final Logger logger = LoggerFactory.getLogger(SpellChecker.class);

    protected SpellChecker() {}

	/**
     * Returns a spellchecker instance.
     *
     * @return the spellchecker instance
     */
    public static synchronized SpellChecker getInstance() throws UnsupportedOperationException {
		// The method is synchronized, so at most one instance is ever created. After a failure,
		// instance stays null and the next call tries again.
		if (instance == null) {
	    	try {
	            instance = (SpellChecker) Class.forName(SpellChecker.class.getName()+platformSuffix).newInstance();
	        } catch (Throwable t) {
	        	logger.error("SpellChecker not supported on "+System.getProperty("os.name")+" "+System.getProperty("os.version"), t);
	        	throw new UnsupportedOperationException("SpellChecker not supported on "+System.getProperty("os.name")+" "+System.getProperty("os.version"));
	        }
		}
		return instance;
    }

    public abstract Range check(String value, int startingAt, String language);
    public abstract String[] guesses(String value, Range range, String language);
}
