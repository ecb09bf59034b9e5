/*
 * Lists the four categories of record: beacon, material, site and gateway.
 */
package com.garrolio.app.records

enum class RecordKind {
    BEACON,
    MATERIAL,
    SITE,
    GATEWAY,
}
