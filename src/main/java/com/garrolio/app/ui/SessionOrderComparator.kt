/*
 * Sorts devices ascending by sessionOrder, so a smaller session order comes first.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice

private class SessionOrderComparator : Comparator<LiveScanDevice> {
    override fun compare(left: LiveScanDevice, right: LiveScanDevice): Int =
        compareValues(left.sessionOrder, right.sessionOrder)
}
