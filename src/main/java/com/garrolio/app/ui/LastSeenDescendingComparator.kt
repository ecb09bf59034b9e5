/*
 * Orders devices newest first: the operands are swapped, so a larger lastSeenMillis sorts ahead of
 * smaller values.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice

private class LastSeenDescendingComparator : Comparator<LiveScanDevice> {
    override fun compare(left: LiveScanDevice, right: LiveScanDevice): Int =
        compareValues(right.lastSeenMillis, left.lastSeenMillis)
}
