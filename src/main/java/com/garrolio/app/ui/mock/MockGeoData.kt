/*
 * Holds one fixed scenario of counts, alerts, activity, contexts, beacons, sites and business
 * alerts, built once when the object is first accessed. Entries refer to each other only through
 * beacon id strings, which the two lookup functions resolve by a linear scan.
 */
package com.garrolio.app.ui.mock

/**
 * Coherent placeholder scenario.
 * No simulated telemetry, movement, random values, or timers.
 */
object MockGeoData {
    /**
     * Compile-time constants; the detail's count is typed into the text rather than taken from
     * alerts.size, so the two must be edited together.
     */
    const val operationalHeadline = "Attention requise"
    const val operationalDetail = "2 équipements demandent une vérification aujourd’hui"
    /**
     * These totals are literals, not counted from beacons, which holds three PRESENT, one MISSING
     * and one UNEXPECTED entry; they match the punaauia site's three numbers instead.
     */
    const val presentCount = 18
    const val missingCount = 2
    const val unexpectedCount = 1

    /**
     * The severity is a free-text label, not an enum.
     */
    val alerts = listOf(
        MockDashboardAlert("Compresseur mobile manquant", "Dernière présence observée au Dépôt principal · il y a 3 h", "Prioritaire"),
        MockDashboardAlert("Batterie faible", "Groupe électrogène 02 · 14 %", "À surveiller"),
    )
    /**
     * Listed newest first (2, 8, then 21 min); nothing here sorts it, so list order is display
     * order.
     */
    val recentActivity = listOf(
        MockBeaconActivity("Perceuse Makita détectée", "Chantier Punaauia · il y a 2 min"),
        MockBeaconActivity("EYE Sensor véhicule détecté", "Véhicule 12 · il y a 8 min"),
        MockBeaconActivity("Groupe électrogène 02 détecté", "Dépôt principal · il y a 21 min"),
    )
    /**
     * Summary strings are fixed text, not computed from beacons or sites.
     */
    val contexts = listOf(
        MockContextSummary("Chantier Punaauia", "9 présents · 1 inattendu"),
        MockContextSummary("Dépôt principal", "7 présents · 2 à vérifier"),
        MockContextSummary("Véhicule 12", "2 présents"),
    )
    /**
     * Ids must stay unique, since beacon(id) returns the first match and both sites and
     * businessAlerts reference entries by id; unknown-pallet has neither battery nor temperature.
     */
    val beacons = listOf(
        MockBusinessBeacon("makita", "Perceuse Makita", BeaconBusinessStatus.PRESENT, "Chantier Punaauia", "Vu il y a 2 min", 82, 27.4, "7C:D9:F4:14:6E:25", "Eddystone-UID", "d9af5f89f0…55aa845a · 0a349b730055", "Signal stable · -54 dBm", listOf(MockBeaconActivity("Présence observée", "Chantier Punaauia · il y a 2 min"), MockBeaconActivity("Entrée dans le contexte", "Chantier Punaauia · aujourd’hui à 07:42"))),
        MockBusinessBeacon("compressor", "Compresseur mobile", BeaconBusinessStatus.MISSING, "Dernière position connue : Dépôt principal", "Vu il y a 3 h", 46, null, "A4:C1:38:77:20:91", "iBeacon", "UUID a13c…7e20 · major 12 · minor 4", "Aucun signal récent", listOf(MockBeaconActivity("Dernière présence observée", "Dépôt principal · il y a 3 h"), MockBeaconActivity("Statut passé à manquant", "Aujourd’hui à 10:18"))),
        MockBusinessBeacon("eye-vehicle", "EYE Sensor véhicule", BeaconBusinessStatus.PRESENT, "Véhicule 12", "Vu il y a 8 min", null, 31.2, "50:2C:C6:DB:91:4E", "Eddystone-TLM", "EYE-12-0914", "Signal moyen · -71 dBm", listOf(MockBeaconActivity("Présence observée", "Véhicule 12 · il y a 8 min"))),
        MockBusinessBeacon("generator", "Groupe électrogène 02", BeaconBusinessStatus.PRESENT, "Dépôt principal", "Vu il y a 21 min", 14, 34.8, "C8:47:8C:10:03:B2", "Eddystone-UID", "gb-prod-0002", "Batterie faible · signal stable", listOf(MockBeaconActivity("Présence observée", "Dépôt principal · il y a 21 min"))),
        MockBusinessBeacon("unknown-pallet", "Balise palette 48", BeaconBusinessStatus.UNEXPECTED, "Contexte inconnu", "Vu il y a 47 min", null, null, "D0:39:72:AA:10:48", "Publicité BLE reconnue", "palette-0048", "Contexte non résolu", listOf(MockBeaconActivity("Détection inattendue", "Contexte inconnu · il y a 47 min"))),
    )
    /**
     * Beacon ids may repeat across sites: compressor sits under punaauia and depot, makita under
     * punaauia and agence; agence passes null where the others carry a label.
     */
    val sites = listOf(
        MockSite("punaauia", "Chantier Punaauia", 18, 2, 1, "Dernière activité il y a 3 min", "Attention requise", listOf("makita", "compressor", "unknown-pallet")),
        MockSite("depot", "Dépôt principal", 12, 1, 0, "Dernière activité il y a 21 min", "À surveiller", listOf("generator", "compressor")),
        MockSite("agence", "Agence de Papeete", 7, 0, 0, "Dernière activité il y a 34 min", null, listOf("makita")),
        MockSite("zone-est", "Zone d’exploitation Est", 5, 0, 1, "Dernière activité il y a 1 h", "Présence inattendue", listOf("unknown-pallet")),
    )
    /**
     * The last argument is a beacon id for beacon(id); a5 passes null, so it resolves to no
     * beacon.
     */
    val businessAlerts = listOf(
        MockBusinessAlert("a1", "Compresseur mobile manquant", "Compresseur mobile", "Chantier Punaauia", "Depuis 42 min", MockAlertPriority.CRITICAL, false, "compressor"),
        MockBusinessAlert("a2", "Présence inattendue détectée", "Balise palette 48", "Zone d’exploitation Est", "Il y a 47 min", MockAlertPriority.HIGH, false, "unknown-pallet"),
        MockBusinessAlert("a3", "Batterie faible", "Groupe électrogène 02", "Dépôt principal", "Il y a 1 h", MockAlertPriority.HIGH, true, "generator"),
        MockBusinessAlert("a4", "Mouvement inhabituel", "EYE Sensor véhicule", "Véhicule 12", "Il y a 2 h", MockAlertPriority.INFO, true, "eye-vehicle"),
        MockBusinessAlert("a5", "Disparition prolongée", "Équipement non identifié", "Contexte inconnu", "Depuis 6 h", MockAlertPriority.CRITICAL, false, null),
    )

    /**
     * Unknown ids yield null rather than throwing; each call rescans the list.
     */
    fun beacon(id: String) = beacons.firstOrNull { it.id == id }
    /**
     * For example, site("depot") returns the second entry and site("x") returns null.
     */
    fun site(id: String) = sites.firstOrNull { it.id == id }
}
