/*
 * Turns dashboard JSON responses into metrics, active gateway battery readings and an ordered list
 * of visible widget ids. Each public parser runs inside safely, so a missing field, wrong JSON
 * type or bad timestamp becomes an AccountException with INVALID_RESPONSE instead of a raw runtime
 * exception. Explicit checks call invalid() for values that parse but break a rule.
 */
package com.garrolio.app.dashboard

import com.garrolio.app.account.AccountError
import com.garrolio.app.account.AccountException
import com.garrolio.app.beacons.ClientBeaconParser
import com.google.gson.JsonObject
import java.time.Instant

internal object DashboardParser {
    fun metrics(json: JsonObject): DashboardMetrics = safely {
        DashboardMetrics(
            overview = ClientBeaconParser.parse(json.getAsJsonObject("overview") ?: invalid()),
            asOf = Instant.parse(json["asOf"].asString),
            geofences = json["geofences"]?.takeUnless { it.isJsonNull }?.asJsonArray?.map {
                val item = it.asJsonObject
                val count = item["beaconCount"].asInt
                if (count < 0) invalid()
                GeofenceMetric(
                    id = item["id"].asString,
                    name = item["name"].asString,
                    count = count,
                    beacons = item.getAsJsonArray("beacons").map { id -> id.asString }
                )
            }
        )
    }

    fun gateways(json: JsonObject): List<GatewayBattery> = safely {
        (json.getAsJsonArray("gateways") ?: invalid()).mapNotNull {
            val item = it.asJsonObject
            // Inactive gateways are dropped; a missing active flag fails the whole response.
            if (!item["active"].asBoolean) return@mapNotNull null
            val measuredAt = runCatching { Instant.parse(item["batteryMeasuredAt"].asString) }.getOrNull()
            // A bad time or percent only clears the reading instead of failing: 87.0 with a time
            // gives 87, while 87.5 or 101 gives null.
            val percent = runCatching { item["batteryPercent"].asDouble }.getOrNull()
            GatewayBattery(
                id = item["id"].asString,
                name = item["name"].asString,
                // A percentage is only kept when it is a whole number in range and has a measurement time
                percent = percent?.takeIf { it in 0.0..100.0 && it % 1.0 == 0.0 && measuredAt != null }?.toInt(),
                measuredAt = measuredAt
            )
        }
    }

    fun widgets(json: JsonObject): List<String> = safely {
        val visible = (json.getAsJsonArray("visibleWidgets") ?: invalid()).map { it.asString }
        // Visible ids must be unique and all known, or the response is rejected.
        if (visible.distinct().size != visible.size || visible.any { it !in dashboardWidgetIds }) invalid()
        val layout = json.getAsJsonObject("layouts")?.getAsJsonArray("sm") ?: invalid()
        // Widgets in small-layout reading order, then any known widgets missing from the layout
        val order = layout.map { it.asJsonObject }
            .sortedWith(compareBy({ it["y"].asInt }, { it["x"].asInt }))
            .map { it["i"].asString }
            .filter { it in dashboardWidgetIds }
            .distinct()
        // Example: layout b(y0,x0), a(y0,x1) with visible a, b, c gives b, a, then c in
        // dashboardWidgetIds order.
        (order + dashboardWidgetIds).distinct().filter { it in visible }
    }

    private fun invalid(): Nothing = throw AccountException(AccountError.INVALID_RESPONSE)

    // Any parsing failure other than an AccountException is reported as an invalid response
    private inline fun <T> safely(block: () -> T): T = try {
        block()
    } catch (exception: AccountException) {
        throw exception
    } catch (exception: Exception) {
        invalid()
    }
}
