/*
 * Inventory filter choices: ALL keeps every beacon, and each other value matches one status.
 */
package com.garrolio.app.ui.sites

enum class SiteInventoryFilter { ALL, PRESENT, MISSING, UNEXPECTED }
