/*
 * Implements spellchecking on macOS by handing both operations to native functions, after loading
 * the "core" native library through OSXIntegration when the class initializes. Each public method
 * checks its arguments in Java before calling a static synchronized native, so native calls are
 * serialized on the class lock.
 */
package com.fenrerix.core.lang;

import com.fenrerix.core.NativeLibraryLoader;
import com.fenrerix.core.osx.OSXIntegration;

/**
 * SpellCheckerOSX implements spellchecking on OS X via native code.
 *
 */
public class SpellCheckerOSX extends SpellChecker {

    static {
        NativeLibraryLoader.loadLibrary("core", OSXIntegration.class);
    }

    @Override
    public Range check(String value, int startingAt, String language) {
		if (value == null) throw new NullPointerException();
		if (startingAt < 0) throw new IllegalArgumentException("startIndex must be >= 0");
		if (startingAt >= value.length()) throw new IllegalArgumentException("startIndex must be < string length");
		final int[] loc = nativeCheck(value, startingAt, language);
		// Reads the native result as {location, length}; a null array, a negative location or a
		// span ending past the string gives null instead of a Range, e.g. {5, 4} on a 7-character
		// string.
		if (loc == null || loc[0] < 0 || loc[0]+loc[1] > value.length()) return null;
		return new Range(loc[0], loc[1]);
    }

    private synchronized native static int[] nativeCheck(String value, int startingAt, String language); 
    
    @Override
    public String[] guesses(String value, Range range, String language) {
		if (value == null) throw new NullPointerException();
		if (range != null && value.length() < range.getLocation()+range.getLength()) throw new IllegalArgumentException("Range greater than string. String: "+value+", "+range);
		// Without a range the whole string is used: location 0 and length value.length().
		if (range == null) {
		    return nativeGuesses(value, 0, value.length(), language);
		} else {
		    return nativeGuesses(value, range.getLocation(), range.getLength(), language);
		}
    }

    private synchronized native static String[] nativeGuesses(String value, int location, int length, String language); 
}
