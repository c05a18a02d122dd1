/*
 * A file visitor that removes a whole tree: each file is deleted when visited, and each directory
 * after its entries, so a directory is empty when deleted.
 */
package com.welsalio.misc;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Deletes each file, and each folder once its contents are gone.
 */
class ProfileFolderDeleter extends SimpleFileVisitor<Path> {

    ProfileFolderDeleter(@Nonnull PathManager pathManager) {
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // If deletion fails, the IOException ends the walk.
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exc) throws IOException {
        // A non-null exc means listing this directory failed; rethrowing it stops the walk before
        // deleting the directory.
        if (exc != null) {
            throw exc;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
    }
}
