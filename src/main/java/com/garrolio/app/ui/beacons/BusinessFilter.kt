/*
 * Filter choices for the business beacon list: all, present, or needing attention.
 */
package com.garrolio.app.ui.beacons

enum class BusinessFilter { ALL, PRESENT, ATTENTION }
