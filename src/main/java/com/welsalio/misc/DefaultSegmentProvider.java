/*
 * Supplies a fixed list of four segment names as a new array on each call.
 */
package com.welsalio.misc;

import javax.annotation.Nonnull;

class DefaultSegmentProvider implements SegmentProvider {

    @Nonnull
    @Override
    public String[] segments() {
        return new String[] { "p0", "p1", "p2", "p3" };
    }
}
