/*
 * Adds an ascending sessionOrder tiebreak after a wrapped comparator.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice

private class ThenBySessionOrder1(
    private val previous: Comparator<LiveScanDevice>,
) : Comparator<LiveScanDevice> {
    override fun compare(left: LiveScanDevice, right: LiveScanDevice): Int {
        val primary = previous.compare(left, right)
        // The previous result is returned as is unless it is zero. Only then does sessionOrder
        // decide between equal primary keys.
        if (primary != 0) return primary
        return compareValues(left.sessionOrder, right.sessionOrder)
    }
}
