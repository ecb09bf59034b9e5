/*
 * Lists the category codes that a material draft can carry.
 */
package com.garrolio.app.records

val materialCategories = listOf("KEYS_ACCESS", "VEHICLE_TRAILER", "TOOLS_EQUIPMENT", "BAG_PORTABLE", "GOODS_PACKAGE", "OTHER")
