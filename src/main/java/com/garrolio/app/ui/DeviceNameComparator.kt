/*
 * Sorts scan devices by lowercased name. It falls back to the lowercased technical identifier,
 * then to an empty key.
 */
package com.garrolio.app.ui

import com.garrolio.app.model.LiveScanDevice
import java.util.Locale

private class DeviceNameComparator : Comparator<LiveScanDevice> {
    override fun compare(left: LiveScanDevice, right: LiveScanDevice): Int {
        val leftKey = left.name?.lowercase(Locale.ROOT)
            ?: left.technicalIdentifier?.lowercase(Locale.ROOT)
            ?: ""
        // Locale.ROOT keeps the ordering the same in every locale, and an empty key sorts before
        // every non-empty one.
        val rightKey = right.name?.lowercase(Locale.ROOT)
            ?: right.technicalIdentifier?.lowercase(Locale.ROOT)
            ?: ""
        return compareValues(leftKey, rightKey)
    }
}
