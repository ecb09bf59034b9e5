/*
 * Extracts iBeacon identity from the Apple manufacturer-specific data of a scan record. parse
 * checks the length and the two prefix bytes, then slices fixed offsets into a dashed UUID string,
 * two unsigned 16-bit numbers and a signed power byte. Any other data yields null.
 */
package com.garrolio.app.util

import android.bluetooth.le.ScanRecord

/**
 * 从 BLE 广播帧中解析 iBeacon 信号 (Apple Company ID 0x004C)。
 */
object IBeaconParser {

    const val APPLE_COMPANY_ID = 0x004C

    data class IBeaconInfo(
        val uuid: String,
        val major: Int,
        val minor: Int,
        val txPower: Int
    )

    /** 从 ScanRecord 的 manufacturer-specific data 中解析 iBeacon，非 Apple 或非法帧返回 null */
    fun parse(scanRecord: ScanRecord?): IBeaconInfo? {
        scanRecord ?: return null
        /**
         * The returned array begins after the company ID, so offset 0 is the sub-type byte.
         */
        val data = scanRecord.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return null

        // iBeacon frame structure (23 bytes total):
        // 0-1:  Proximity UUID type: 0x0215 for iBeacon
        // 2-17: UUID (16 bytes)
        // 18-19: Major (big-endian)
        // 20-21: Minor (big-endian)
        // 22:   Measured power (calibrated TX power at 1m, signed)
        if (data.size < 23) return null
        if ((data[0].toInt() and 0xFF) != 0x02) return null      // sub-type: iBeacon
        if ((data[1].toInt() and 0xFF) != 0x15) return null      // length: 21 bytes

        val uuid = bytesToUuidString(data.copyOfRange(2, 18))
        /**
         * Major and minor are big-endian unsigned, so 0x01,0x02 gives 258, and the range is
         * 0..65535.
         */
        val major = ((data[18].toInt() and 0xFF) shl 8) or (data[19].toInt() and 0xFF)
        val minor = ((data[20].toInt() and 0xFF) shl 8) or (data[21].toInt() and 0xFF)
        val txPower = data[22].toInt() // signed byte

        return IBeaconInfo(uuid, major, minor, txPower)
    }

    private fun bytesToUuidString(bytes: ByteArray): String {
        // The 32 lowercase hex digits are split 8-4-4-4-12 into the usual UUID text form.
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return buildString {
            append(hex.substring(0, 8))
            append("-")
            append(hex.substring(8, 12))
            append("-")
            append(hex.substring(12, 16))
            append("-")
            append(hex.substring(16, 20))
            append("-")
            append(hex.substring(20, 32))
        }
    }
}
