package com.fenrerix.core.lang;

import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.osx.OSXIntegration;

/**
 * Spell checker on OSX. Can guess corrections.
 */
public class SpellCheckerOSX extends SpellChecker {

	static {
		// Must run before any native call can resolve.
		NativeLibraryLoader.loadLibrary("core", OSXIntegration.class);
	}

	public Range check(final String stringToCheck, int startIndex, final String language) {
		if (stringToCheck == null)
			throw new NullPointerException();
		if (startIndex < 0)
			throw new IllegalArgumentException("startIndex must be >= 0");
		// An empty string is always rejected, since no start index satisfies both bounds.
		if (startIndex >= stringToCheck.length())
			throw new IllegalArgumentException("startIndex must be < string length");

		final int range[] = nativeCheck(stringToCheck, startIndex, language);
		// A native result counts only if it lies fully inside the string; a missing or
		// out-of-bounds range is reported as no misspelling.
		if (range != null && range[0] >= 0 && range[0]+range[1] <= stringToCheck.length())
			return new Range(range[0], range[1]);
		return null;
	}

	/**
	 * Finds a misspelled word in the string.
	 *
	 * @param startPos      where to start
	 * @return location and length of the misspelled word, or null
	 */
	private synchronized static native int[] nativeCheck(String stringToCheck, int startPos, String language);

	/**
	 * Produces a list of guesses for the given part of the string.
	 *
	 * @param stringToCheck text to check
	 */
	private synchronized static native String [] nativeGuesses(String stringToCheck, int tag, int length, String language);

	public String[] guesses(final String stringToCheck, final Range range, final String language) {
		if (stringToCheck == null)
			throw new NullPointerException();
		if (range != null && stringToCheck.length() < range.getLocation()+range.getLength())
			throw new IllegalArgumentException("Range greater than string. String: " + stringToCheck + ", " + range);
		// A null range asks for guesses over the whole string, e.g. "teh" is sent as location 0,
		// length 3.
		return range == null ? nativeGuesses(stringToCheck, 0, stringToCheck.length(), language) : nativeGuesses(stringToCheck, range.getLocation(), range.getLength(), language);
	}

}
