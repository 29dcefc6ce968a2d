/*
 * Runs JsonDB through a full cycle. It adds records, appends a malformed line by hand, reads back
 * through an exception listener, removes a record and reads again. Song is the record type that
 * JsonDB writes and rebuilds.
 */
package com.fenrerix.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonDBTest {

    /**
     * Song is a bean with a public no-argument constructor and getters and setters. The test
     * checks that each of its fields, including a set and a boolean, survives a round trip.
     */
    public static class Song {
        private String title;
        private int plays;
        private boolean loved;
        private Set<String> tags;

        public Song() {
        }

        Song(final String title, final int plays, final Set<String> tags) {
            this.title = title;
            this.plays = plays;
            this.tags = tags;
        }

        public String getTitle() { return title; }
        public void setTitle(final String title) { this.title = title; }
        public int getPlays() { return plays; }
        public void setPlays(final int plays) { this.plays = plays; }
        public boolean isLoved() { return loved; }
        public void setLoved(final boolean loved) { this.loved = loved; }
        public Set<String> getTags() { return tags; }
        public void setTags(final Set<String> tags) { this.tags = tags; }
    }

    @Test
    void addsReadsAndRemoves(@TempDir final Path dir) throws Exception {
        final Path file = dir.resolve("songs.jsondb");
        final JsonDB<Song> db = new JsonDB<>(file);
        // Creating the database writes a header line to the file at once.
        assertTrue(Files.readString(file).startsWith("# JsonDB created"));
        final Song first = new Song("Zoë", 3, Set.of("rock"));
        first.setLoved(true);
        db.add(first);
        db.addAll(List.of(new Song("Two", 0, Set.of())));
        // A malformed line is appended by hand after the two valid records.
        Files.writeString(file, "{broken\n", StandardOpenOption.APPEND);

        final List<String> badLines = new ArrayList<>();
        // The listener receives the raw text of each line that fails to parse, and reading goes on
        // past it.
        db.setExceptionListener((line, e) -> badLines.add(line));
        final List<Song> songs = new ArrayList<>();
        db.read(songs);
        assertEquals(List.of("{broken"), badLines);
        // The broken line is skipped, so exactly the two valid songs come back, in the order they
        // were added.
        assertEquals(2, songs.size());
        assertEquals("Zoë", songs.get(0).getTitle());
        assertEquals(3, songs.get(0).getPlays());
        assertTrue(songs.get(0).isLoved());
        assertEquals(Set.of("rock"), songs.get(0).getTags());

        // The read copy is a different object from first, yet the removal succeeds, so removal
        // does not depend on object identity. The second call finds no match left.
        assertTrue(db.remove(songs.get(0)));
        assertFalse(db.remove(first));
        songs.clear();
        db.read(songs);
        assertEquals(1, songs.size());
        assertEquals("Two", songs.get(0).getTitle());
        // The header survives the rewrite that removal causes.
        assertTrue(Files.readString(file).startsWith("# JsonDB created"));
    }
}
