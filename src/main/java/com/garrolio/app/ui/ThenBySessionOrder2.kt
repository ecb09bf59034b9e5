/*
 * Wraps another comparator and breaks its ties by ascending sessionOrder.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice

private class ThenBySessionOrder2(
    private val previous: Comparator<LiveScanDevice>,
) : Comparator<LiveScanDevice> {
    override fun compare(left: LiveScanDevice, right: LiveScanDevice): Int {
        val primary = previous.compare(left, right)
        // Any non-zero result from previous wins outright. sessionOrder is consulted only when
        // previous reports a tie.
        if (primary != 0) return primary
        return compareValues(left.sessionOrder, right.sessionOrder)
    }
}
