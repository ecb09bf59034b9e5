/*
 * Decodes Eddystone service data from a scan record into UID, URL or TLM results. parse fetches
 * the bytes stored under EDDYSTONE_SERVICE_UUID, reads byte 0 as the frame type and passes the
 * whole array to the matching decoder. A missing record, empty or short data, an unknown type or a
 * nonzero TLM version all yield null.
 */
package com.garrolio.app.util

import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid

/**
 * 从 BLE 广播帧中解析 Eddystone 帧 (Google Eddystone 规范)。
 */
object EddystoneParser {

    internal val EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")

    // Eddystone URL 编码表：scheme prefix (index 0x00-0x03), suffix (index 0x00-0x0D)
    private val URL_SCHEMES = arrayOf("http://www.", "https://www.", "http://", "https://")
    /**
     * Encoded URL bytes 0 to 13 index this table, and larger values are copied as characters.
     */
    private val URL_SUFFIXES = arrayOf(".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov")

    /** 解析结果：Eddystone-UID、-URL 或 -TLM 帧 */
    sealed class EddystoneInfo(val txPower: Int?) {
        data class Uid(val namespace: String, val instance: String, val calibratedTxPower: Int) : EddystoneInfo(calibratedTxPower)
        data class Url(val url: String, val calibratedTxPower: Int) : EddystoneInfo(calibratedTxPower)
        data class Tlm(val batteryMv: Int, val temperatureC: Double) : EddystoneInfo(null)
    }

    /** 从 ScanRecord 解析 Eddystone 帧，若非 Eddystone 返回 null */
    fun parse(scanRecord: ScanRecord?): EddystoneInfo? {
        scanRecord ?: return null
        val serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) ?: return null
        if (serviceData.isEmpty()) return null
        // Masked to 0..255 so the frame type compares as unsigned.
        val frameType = serviceData[0].toInt() and 0xFF

        return when (frameType) {
            0x00 -> parseUid(serviceData)
            0x10 -> parseUrl(serviceData)
            0x20 -> parseTlm(serviceData)
            else -> null
        }
    }

    private fun parseUid(data: ByteArray): EddystoneInfo.Uid? {
        // UID frame: frame_type(1) + tx_power(1) + namespace(10) + instance(6) + rfu(2)
        if (data.size < 18) return null
        // The byte stays signed, so 0xEE gives -18.
        val txPower = data[1].toInt()
        // Each byte becomes two lowercase hex digits, giving 20 characters for the namespace and
        // 12 for the instance.
        val namespace = data.copyOfRange(2, 12).joinToString("") { "%02x".format(it) }
        val instance = data.copyOfRange(12, 18).joinToString("") { "%02x".format(it) }
        return EddystoneInfo.Uid(namespace, instance, txPower)
    }

    private fun parseUrl(data: ByteArray): EddystoneInfo.Url? {
        // URL frame: frame_type(1) + tx_power(1) + url_scheme(1) + encoded_url(remaining)
        if (data.size < 3) return null
        val txPower = data[1].toInt()
        val schemeIndex = data[2].toInt() and 0xFF
        val scheme = URL_SCHEMES.getOrElse(schemeIndex) { "http://" }
        val sb = StringBuilder(scheme)

        for (i in 3 until data.size) {
            val byte = data[i].toInt() and 0xFF
            if (byte < URL_SUFFIXES.size) {
                sb.append(URL_SUFFIXES[byte])
            } else {
                sb.append(byte.toChar())
            }
        }
        return EddystoneInfo.Url(sb.toString(), txPower)
    }

    private fun parseTlm(data: ByteArray): EddystoneInfo.Tlm? {
        // TLM frame: frame_type(1) + version(1) + battery_voltage(2) + temperature(2) + adv_count(4) + sec_count(4)
        // We only parse version 0 (unencrypted)
        if (data.size < 6) return null
        val version = data[1].toInt() and 0xFF
        if (version != 0) return null  // only parse unencrypted version 0

        // Battery is big-endian unsigned millivolts, so 0x0B,0xB8 gives 3000.
        val batteryMv = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        val tempInt = data[4].toInt() // signed
        val tempFrac = (data[5].toInt() and 0xFF) / 256.0
        // Temperature is signed 8.8 fixed point: 0x18,0x80 gives 24.5, and 0xFF,0x80 gives -1 +
        // 0.5 = -0.5.
        val temperatureC = tempInt + tempFrac
        return EddystoneInfo.Tlm(batteryMv, temperatureC)
    }
}
