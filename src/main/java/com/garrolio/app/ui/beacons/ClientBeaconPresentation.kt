/*
 * Turns ClientBeacon data into display text. Enum values and category codes map to string
 * resources, instants format as day/month/year hour:minute in the device zone, and numbers use
 * French decimal commas. details builds the full view: subtitle, communication status, position,
 * last contact, optional source, description, measurements and identity, as blocks separated by
 * blank lines. subtitle and telemetry give shorter summaries. Every function is stateless and
 * reads only its arguments.
 */
package com.garrolio.app.ui.beacons

import android.content.Context
import com.garrolio.app.R
import com.garrolio.app.beacons.BeaconCommunication
import com.garrolio.app.beacons.BeaconMeasurement
import com.garrolio.app.beacons.ClientBeacon
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ClientBeaconPresentation {
    fun communication(context: Context, value: BeaconCommunication): String = context.getString(
        when (value) {
            BeaconCommunication.RECENT -> R.string.client_beacon_recent
            BeaconCommunication.OLD -> R.string.client_beacon_old
            BeaconCommunication.NONE -> R.string.client_beacon_none
            BeaconCommunication.INACTIVE -> R.string.client_beacon_inactive
            BeaconCommunication.UNKNOWN -> R.string.client_beacon_unknown
        },
    )

    /**
     * Null or unrecognized category codes fall back to the "other" label, so this never yields an
     * empty category.
     */
    fun category(context: Context, value: String?): String = context.getString(
        when (value) {
            "KEYS_ACCESS" -> R.string.client_category_keys
            "TOOLS_EQUIPMENT" -> R.string.client_category_tools
            "BAG_PORTABLE" -> R.string.client_category_bag
            "GOODS_PACKAGE" -> R.string.client_category_goods
            "VEHICLE_TRAILER" -> R.string.client_category_vehicle
            else -> R.string.client_category_other
        },
    )

    /**
     * A new formatter is built on each call, and the zone is read from the system default at call
     * time, so one instant can render differently after a zone change.
     */
    fun date(value: Instant): String = DateTimeFormatter
        .ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)
        .withZone(ZoneId.systemDefault())
        .format(value)

    /**
     * A null public ID or brand is dropped, but category always contributes. With only the
     * category known, the result is just its label with no separator.
     */
    fun subtitle(context: Context, beacon: ClientBeacon): String = listOf(
        beacon.publicId?.let { context.getString(R.string.client_beacon_public_id, it) },
        beacon.brand,
        category(context, beacon.category),
    ).filterNotNull().joinToString(" · ")

    /**
     * Each present measurement becomes one entry with its own precision. For example, voltage 3.3
     * gives "3,30 V" and RSSI -71.6 gives "-72 dBm".
     */
    fun telemetry(beacon: ClientBeacon): List<String> = listOf(
        beacon.voltage?.let { "%.2f V".format(Locale.FRANCE, it.value) },
        beacon.temperature?.let { "%.1f °C".format(Locale.FRANCE, it.value) },
        beacon.rssi?.let { "%.0f dBm".format(Locale.FRANCE, it.value) },
    ).filterNotNull()

    fun details(context: Context, beacon: ClientBeacon): String = buildList {
        add(subtitle(context, beacon))
        add(communication(context, beacon.communication))
        // Latitude and longitude use Kotlin's default Double text with a period, unlike the
        // French-locale measurements below.
        add(
            beacon.lastKnownPosition?.let { position ->
                "Dernière position géographique : ${date(position.detectedAt)}\n${position.latitude}, ${position.longitude}"
            } ?: "Aucune position géographique disponible"
        )
        add(
            beacon.lastCommunicationAt?.let { s ->
                context.getString(R.string.client_beacon_communication_at, date(s))
            } ?: context.getString(R.string.client_beacon_no_date),
        )
        beacon.sourceLabel?.let { add(context.getString(R.string.client_beacon_source, it)) }
        // Blank descriptions are skipped the same way as missing ones.
        beacon.description?.takeIf(String::isNotBlank)?.let(::add)
        addMeasurement(context, beacon.voltage, R.string.client_beacon_voltage, "V")
        addMeasurement(context, beacon.temperature, R.string.client_beacon_temperature, "°C")
        addMeasurement(context, beacon.rssi, R.string.client_beacon_signal, "dBm")
        beacon.identity?.takeIf(String::isNotBlank)?.let {
            add(context.getString(R.string.client_beacon_identity, it))
        }
    }.joinToString("\n\n")

    /**
     * Appends one block per non-null measurement: the label, the value to two decimals, the unit,
     * then a line with the measured time. For example, temperature 21.456 gives "… : 21,46 °C".
     */
    private fun MutableList<String>.addMeasurement(
        context: Context,
        value: BeaconMeasurement?,
        labelRes: Int,
        unit: String,
    ) {
        value?.let {
            add(
                "${context.getString(labelRes)} : ${"%.2f".format(Locale.FRANCE, it.value)} $unit\n${context.getString(R.string.client_beacon_measurement_at, date(it.measuredAt))}",
            )
        }
    }
}
