/*
 * Tests the memory startup options built from default sizes in megabytes: writing them to a
 * preferences node, reading them back, and comparing them with the running VM. Each test gets a
 * fresh user preferences node named with nanoTime, and the node is removed afterwards so runs do
 * not see each other's values.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VMStartupParametersTest {

    private final Preferences root = Preferences.userRoot().node("/com/fenrerix/core/test/vm" + System.nanoTime());
    private final Preferences preferences = root.node("preferences");
    private final Preferences configFile = root.node("config");

    @AfterEach
    void removeNodes() throws Exception {
        root.removeNode();
    }

    private VMStartupParameters parameters() {
        // The defaults of 92, 640 and 2000 give the initial heap, maximum heap and direct memory
        // options. The same two nodes are passed each time, so a new instance sees what an earlier
        // instance wrote.
        return new VMStartupParameters(92, 640, 2000, preferences, "TEST_MEMORY", configFile);
    }

    @Test
    void writtenAndReadBack() throws Exception {
        final VMStartupParameters parameters = parameters();
        assertEquals("-Xms92m -Xmx640m -XX:MaxDirectMemorySize=2000m", parameters.getMemoryConfiguration());
        parameters.setMemoryHeapMax("2g");
        parameters.write();
        // Each option is stored under its prefix as the key, with the full option text as the
        // value.
        assertEquals("-Xmx2g", configFile.get("-Xmx", null));
        assertEquals("-Xms92m", configFile.get("-Xms", null));
        assertEquals("-XX:MaxDirectMemorySize=2000m", configFile.get("-XX:MaxDirectMemorySize=", null));

        final VMStartupParameters again = parameters();
        // The 2g written above reads back as 2 × 1024 = 2048 megabytes.
        assertEquals(2048, again.getMemoryHeapMaxInMegaBytes());
        again.setMemoryHeapMin("1536k");
        // 1536k is 1.5 megabytes, and the getter reports 1, so the fraction is dropped.
        assertEquals(1, again.getMemoryHeapMinInMegaBytes());
        again.setMemoryHeapMin("5x");
        assertThrows(IllegalArgumentException.class, again::getMemoryHeapMinInMegaBytes);
    }

    @Test
    void comparedWithTheRunningVM() throws Exception {
        // the first check stores what the VM runs with and matches
        assertTrue(parameters().matchesPreferences());
        final VMStartupParameters parameters = parameters();
        parameters.setMemoryHeapMax("1m");
        assertFalse(parameters.matchesPreferences());
    }
}
