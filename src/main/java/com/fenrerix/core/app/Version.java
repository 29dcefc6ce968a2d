/*
 * Parses a version string into integer components and orders versions by comparing those
 * components numerically, one position at a time. The string is split at '.', '_' and '-', and a
 * missing position counts as 0. As a result, equals, compareTo and hashCode all treat "1.2" and
 * "1.2.0" as the same version, while the original text is kept only for display.
 */
package com.fenrerix.core.app;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version.
 */
public final class Version implements Comparable<Version> {

    private static final Logger logger = LoggerFactory.getLogger(Version.class);

    /**
     * One entry per split component; a component that fails to parse stays 0, so "1.x.3" yields
     * [1, 0, 3].
     */
    private final int[] parts;
	private final String versionString;

    public Version(final String version) {
    	versionString = version;
        // For example "1.8.0_45" gives 1, 8, 0, 45, and "9-EA7" gives 9, 7 once the EA prefix is
        // dropped.
        final String[] subVersions = version.split("\\.|_|-");
        parts = new int[subVersions.length];
        for (int i=0; i<subVersions.length; i++) {
            try {
                final String s = subVersions[i];
                // SNAPSHOT counts as 1 in its position; a bare "EA" is only two characters long,
                // so it goes to the plain parse, fails and stays 0.
                if ("SNAPSHOT".equals(s)) {
                	parts[i] = 1;
                } else if (s != null && s.startsWith("EA") && s.length()>2) {
                	parts[i] = Integer.parseInt(s.substring(2));
                } else {
                	parts[i] = Integer.parseInt(s);
                }
            } catch (NumberFormatException nfe) {
                logger.error("Error parsing version string: "+version, nfe);
            }
        }
    }
    
    public final int getMajor() {
        return componentAt(0);
    }
    
    public final int getMinor() {
    	return componentAt(1);
    }
    
    public final int getMicro() {
    	return componentAt(2);
    }
    
    public final int getUpdate() {
    	return componentAt(3);
    }
    
    public final int getBuild() {
    	return componentAt(4);
    }
    
    /**
     * Positions beyond the parsed components read as 0, which is what lets versions of different
     * lengths compare and match.
     */
    private int componentAt(final int i) {
    	if (parts.length > i) return parts[i];
    	else return 0;
    }
    
    public final String getVersionString() {
    	return versionString;
    }

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public final int compareTo(final Version o) {
        // Any version is greater than null.
        if (o == null) return 1;
        final int length = Math.max(o.parts.length, parts.length);
        for (int i=0; i<length; i++) {
            // Numeric, not textual: for "1.2" against "1.10" the second position gives 2-10 = -8,
            // so 1.2 is lower.
            final int result = componentAt(i)-o.componentAt(i);
            if (result != 0) return result;
        }
        return 0;
	}

    public final boolean isLowerThan(final Version v) {
        return compareTo(v)<0;
    }

    public final boolean isGreaterThan(final Version v) {
        return compareTo(v)>0;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) return true;
		// Only the components take part, so "1.2.0" and "1_2" are equal even though their text
		// differs.
		if (obj == null || getClass() != obj.getClass()) return false;

		final Version version = (Version)obj;

        final int length = Math.max(parts.length, version.parts.length);
        for (int i=0; i<length; i++) {
            if (componentAt(i) != version.componentAt(i)) return false;
        }
        return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		// trailing zeros are left out, as equals pads with them
		int length = parts.length;
		while (length > 0 && parts[length - 1] == 0) length--;
		return Arrays.hashCode(Arrays.copyOf(parts, length));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return "Version[" + versionString + "]";
	}
}
