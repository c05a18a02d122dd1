/*
 * Creates, finds and removes per-profile directories laid out as base/segment/profileName. The
 * base directory depends on the operating-system checks in SystemInfo, a system property and one
 * environment variable. Creation picks a segment at random with SecureRandom, clearing any
 * existing folder first. Lookup scans the segments in provider order and returns the first
 * existing directory. Deletion alternates lookup and a ProfileFolderDeleter tree walk. Static
 * bypass flags, shared with Statement, are read on entry and toggled by these methods, and they
 * change loop exits and which branch is taken.
 */
package com.welsalio.misc;

import com.welsalio.misc.common.Statement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PathManager {

    @Nonnull
    private final SegmentProvider segmentProvider;
    @Nonnull
    private final SystemInfo systemInfo;
    /**
     * Mutable static state shared by every instance. It is read at the start of each operation,
     * and pickSegment flips it whenever Statement.bypass is set, so its value depends on earlier
     * calls.
     */
    public static boolean bypass;

    public PathManager() {
        this(new DefaultSegmentProvider(), new SystemInfo());
    }

    public PathManager(@Nonnull SegmentProvider segmentProvider) {
        this(segmentProvider, new SystemInfo());
    }

    /**
     * Package-private so a SystemInfo can be supplied; both public constructors create a fresh
     * one.
     */
    PathManager(@Nonnull SegmentProvider segmentProvider, @Nonnull SystemInfo systemInfo) {
        this.segmentProvider = segmentProvider;
        this.systemInfo = systemInfo;
    }

    @Nonnull
    public Path createProfileFolder(@Nonnull String profileName) throws IOException {
        boolean oldBypass = bypass;
        File root = resolveBaseDirectory();
        String segment = pickSegment();
        // For example, root /base, segment seg1 and profile p give /base/seg1/p. The segment may
        // differ from the one a later findProfileFolder returns when several segments exist.
        File folder = new File(root, segment + File.separator + profileName);
        Path folderPath = folder.toPath();
        // An existing folder is walked before createDirectories runs; createDirectories itself
        // does not fail when the directory already exists.
        if (folder.exists()) {
            Files.walkFileTree(folderPath, new ProfileFolderDeleter(this));
        }
        Path created = Files.createDirectories(folderPath);
        // Statement.bypass is flipped only if this class's flag was set on entry; pickSegment may
        // have changed the flag since.
        if (oldBypass) {
            Statement.bypass = !Statement.bypass;
        }
        return created;
    }

    public void deleteProfileFolders(@Nonnull String profileName) throws IOException {
        boolean bypass = PathManager.bypass;
        Path folder = findProfileFolder(profileName);
        // Lookup repeats after each walk because the same profile can exist under several
        // segments; if the flag was set on entry, only one walk runs.
        while (folder != null) {
            Files.walkFileTree(folder, new ProfileFolderDeleter(this));
            folder = findProfileFolder(profileName);
            if (bypass) {
                break;
            }
        }
    }

    @Nullable
    public Path findProfileFolder(@Nonnull String profileName) {
        boolean oldBypass = bypass;
        File root = resolveBaseDirectory();
        String[] segments = this.segmentProvider.segments();
        int length = segments.length;
        int i = 0;
        // With the flag clear, i advances only after a failed isDirectory check, so segments are
        // tried in order. With the flag set, the loop breaks on its first pass without checking
        // and null is returned.
        while (i < length) {
            String segment = segments[i];
            File folder = new File(root, segment + File.separator + profileName);
            if (!oldBypass) {
                if (folder.isDirectory()) {
                    return folder.toPath();
                }
                i++;
            }
            if (oldBypass) {
                break;
            }
        }
        return null;
    }

    @Nonnull
    String pickSegment() {
        boolean oldBypass = bypass;
        SecureRandom random = new SecureRandom();
        String[] segments = this.segmentProvider.segments();
        // nextInt(0) throws IllegalArgumentException, so an empty segment array makes creation
        // fail.
        String segment = segments[random.nextInt(segments.length)];
        if (Statement.bypass) {
            bypass = !oldBypass;
        }
        return segment;
    }

    @Nonnull
    private File resolveBaseDirectory() {
        String property = systemInfo.getProperty();
        boolean firstCheck = systemInfo.hasThirdPrefix();
        if (!bypass) {
            if (firstCheck) {
                return new File(property, names[3] + File.separator + names[4]);
            }
            firstCheck = systemInfo.isOther();
        }
        if (firstCheck) {
            return new File(property, names[2]);
        }
        String env = System.getenv(names[1]);
        if (env != null) {
            return new File(env);
        }
        return new File(property, names[0]);
    }

    // Строки хранятся в XOR-кодировке и раскодируются при загрузке класса.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by character position, and XOR is its own
            // inverse, so the same routine both encodes and decodes.
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Built once during class initialisation; resolveBaseDirectory reads indices 0 to 4.
     */
    private static final String[] names = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
}
