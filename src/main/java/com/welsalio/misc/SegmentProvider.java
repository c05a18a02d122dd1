/*
 * Supplies the segment names that PathManager chooses from and scans.
 */
package com.welsalio.misc;

import javax.annotation.Nonnull;

public interface SegmentProvider {

    @Nonnull
    String[] segments();
}
