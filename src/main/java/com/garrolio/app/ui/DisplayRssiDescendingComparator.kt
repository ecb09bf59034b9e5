/*
 * Puts the strongest displayed signal first by comparing right against left.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice

private class DisplayRssiDescendingComparator : Comparator<LiveScanDevice> {
    override fun compare(left: LiveScanDevice, right: LiveScanDevice): Int {
        // A missing RSSI becomes negative infinity, so -40 sorts before -70, and both sort before
        // null.
        val leftValue = left.displayRssi ?: Double.NEGATIVE_INFINITY
        val rightValue = right.displayRssi ?: Double.NEGATIVE_INFINITY
        return compareValues(rightValue, leftValue)
    }
}
