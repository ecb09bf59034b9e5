/*
 * Three beacon business statuses, each carrying a French display label.
 */
package com.garrolio.app.ui.mock

enum class BeaconBusinessStatus(val label: String) {
    PRESENT("Présent"),
    MISSING("Manquant"),
    UNEXPECTED("Inattendu")
}
