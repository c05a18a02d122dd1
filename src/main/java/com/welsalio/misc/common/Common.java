/*
 * Loads text in java.util.Properties format once at construction; getValue returns null for absent
 * keys. The static bypass flag is read by CommonParser and Statement and toggled in
 * PaddedContentVerifier.
 */
package com.welsalio.misc.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Common {

    @Nonnull
    private final Properties properties = new Properties();
    public static boolean bypass;

    public Common(@Nonnull String content) throws IOException {
        properties.load(new StringReader(content));
    }

    @Nullable
    public String getValue(@Nonnull String key) {
        return properties.getProperty(key);
    }
}
