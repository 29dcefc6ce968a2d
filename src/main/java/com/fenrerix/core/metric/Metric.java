/*
 * Keeps named counters that persist across runs in the user Preferences node for this package.
 * getMetric returns one registered instance per name and loads its stored count on first use.
 * incCount raises the count atomically, logs the new value under the "Metric" marker and stores it
 * back. logReport lists every registered counter from highest to lowest count, with its share of
 * the total.
 */
package com.fenrerix.core.metric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Metric implements Comparable<Metric> {

    /**
     * Filled only through the synchronized getMetric methods, giving one Metric per distinct name
     * as passed in, and read under the same lock by logReport.
     */
    private static final Map<String,Metric> registry = new HashMap<String, Metric>();

    private static final Marker marker = MarkerFactory.getMarker("Metric");
    private static final Logger logger = LoggerFactory.getLogger(Metric.class);

    private final String name;
    private final Preferences preferences;
    private final AtomicInteger count = new AtomicInteger(0);

    private Metric(String name) {
        // Preferences keys are limited to MAX_KEY_LENGTH characters, so longer names are cut to
        // that length; the registry still uses the full name as its key.
        this.name = name.substring(0, Math.min(Preferences.MAX_KEY_LENGTH, name.length()));
        this.preferences = Preferences.userNodeForPackage(Metric.class);
        // the truncated name is the preferences key, as used when storing the count
        count.set(preferences.getInt(this.name, 0));

    }

    @Override
    public int compareTo(Metric o) {
        // Orders by current count, ascending; logReport reverses the sorted list to get descending
        // order.
        return Integer.compare(this.getCount(), o.getCount());
    }

    public static synchronized Metric getMetric(Class<?> cls) {
        return getMetric(cls.getName());
    }

    public static synchronized Metric getMetric(String name) {
        Metric result;
        if ((result = registry.get(name)) == null) {
            result = new Metric(name);
            registry.put(name, result);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * Increase the metric's value by 1.
     *
     * @return the new count
     */
    public int incCount() {
        // The counter is updated atomically and then stored under the truncated name, so the next
        // run starts from this value.
        final int newCount = count.incrementAndGet();
        logCountValue(newCount);
        preferences.putInt(name, newCount);
        return newCount;
    }

    private void logCountValue(int newCount) {
        logger.info(marker, "Count="+newCount+" ("+name+")");
    }

    /**
     * Return the metric's value.
     * @return the count
     */
    public int getCount() {
        return count.get();
    }

    public void logCount() {
        logCountValue(getCount());
    }

    public static synchronized void logReport() {
        final List<Metric> metrics = new ArrayList<>(registry.values());
        Collections.sort(metrics);
        Collections.reverse(metrics);
        // The sum is a float so the percentage below uses float division; if every count is zero,
        // each share prints as NaN.
        final float totalCount = metrics.stream().mapToInt(Metric::getCount).sum();
        final StringBuilder report = new StringBuilder("==== Metrics ====\n");
        metrics.forEach(m -> {
            // Each line shows the percentage, the count and the name: a count of 3 out of 12
            // prints " 25.0%     3: name".
            report.append(String.format("%1$5.1f%% %2$5d: %3$s", m.getCount()*100f/totalCount, m.getCount(), m.getName())).append("\n");
        });
        report.append("=================");
        logger.info(marker, report.toString());
    }

    @Override
    public String toString() {
        return "Metric{" +
            "name='" + name + '\'' +
            ", count=" + count +
            '}';
    }

}
