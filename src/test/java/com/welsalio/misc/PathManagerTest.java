/*
 * Tests PathManager inside a temporary folder set as user.home: creating a profile folder under a
 * segment, emptying an existing one, finding it by name, and deleting it from every segment. Each
 * test sets user.home before it runs and restores it after, and creates its PathManager only after
 * the property is set.
 */
package com.welsalio.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathManagerTest {

    @TempDir
    Path home;
    private String oldHome;

    @BeforeEach
    void pointHome() {
        // setProperty returns the previous value, which restoreHome puts back.
        oldHome = System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void createsProfileFolderInDefaultSegment() throws Exception {
        Path created = new PathManager().createProfileFolder("profile");
        assertTrue(Files.isDirectory(created));
        assertEquals("profile", created.getFileName().toString());
        // Expected layout is home/segment/profile, two levels below home.
        assertEquals(home, created.getParent().getParent());
        String segment = created.getParent().getFileName().toString();
        assertTrue(Arrays.asList(new DefaultSegmentProvider().segments()).contains(segment));
    }

    @Test
    void recreatesNonEmptyProfileFolderEmpty() throws Exception {
        Files.createDirectories(home.resolve("a/profile/inner"));
        Files.writeString(home.resolve("a/profile/inner/file"), "x");
        // The lambda supplies only segment "a", so the existing folder there is the one that gets
        // reused.
        Path created = new PathManager(() -> new String[] { "a" }).createProfileFolder("profile");
        assertEquals(home.resolve("a/profile"), created);
        assertTrue(Files.isDirectory(created));
        // The old nested content must be gone, so the folder is recreated empty rather than kept
        // as it was.
        assertFalse(Files.exists(created.resolve("inner")));
    }

    @Test
    void findsCreatedProfileFolderOnly() throws Exception {
        PathManager manager = new PathManager();
        Path created = manager.createProfileFolder("profile");
        assertEquals(created, manager.findProfileFolder("profile"));
        // A name that was never created gives null, not an exception.
        assertNull(manager.findProfileFolder("never"));
    }

    @Test
    void deletesProfileFoldersFromEverySegment() throws Exception {
        Files.createDirectories(home.resolve("a/profile/inner"));
        Files.writeString(home.resolve("a/profile/inner/file"), "x");
        Files.createDirectories(home.resolve("b/profile"));
        Files.createDirectories(home.resolve("a/other"));
        // The segments are "a" and "b", and both hold a folder named "profile".
        new PathManager(() -> new String[] { "a", "b" }).deleteProfileFolders("profile");
        assertFalse(Files.exists(home.resolve("a/profile")));
        assertFalse(Files.exists(home.resolve("b/profile")));
        // A sibling folder in the same segment stays; only the named profile goes.
        assertTrue(Files.isDirectory(home.resolve("a/other")));
    }
}
