/*
 * Checks that Metric.getMetric returns one cached instance per name and that counts persist in the
 * user preferences node of Metric's package, keyed by the name's first 80 characters.
 */
package com.fenrerix.core.metric;

import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class MetricTest {

    @Test
    void countsAreKeptAcrossInstances() {
        // Names are stored under their first 80 characters, so these two share one stored count.
        final String base = ("MetricTest-" + System.nanoTime() + "-".repeat(80)).substring(0, 80);
        final Metric first = Metric.getMetric(base + "a");
        assertSame(first, Metric.getMetric(base + "a"));
        try {
            assertEquals(1, first.incCount());
            assertEquals(2, first.incCount());
            final Metric second = Metric.getMetric(base + "b");
            assertNotSame(first, second);
            // Two names that differ only after character 80 share one key, so the new instance
            // reads 2.
            assertEquals(2, second.getCount());
            assertEquals(3, second.incCount());
        } finally {
            Preferences.userNodeForPackage(Metric.class).remove(base);
        }
    }
}
