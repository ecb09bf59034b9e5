/*
 * Same bound reference to CatalogView.Companion.sortLabel as a (String) -> String function. invoke
 * fails with ClassCastException unless the receiver is CatalogView.Companion.
 */
package com.garrolio.app.ui.catalog

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinInternalInDebug")
private class SortLabelReference2(
    boundReceiver: Any,
) : FunctionReferenceImpl(
    1,
    boundReceiver,
    CatalogView.Companion::class.java,
    "sortLabel",
    "sortLabel(Ljava/lang/String;)Ljava/lang/String;",
    0,
),
    (String) -> Any? {
    override fun invoke(p0: String): String = (receiver as CatalogView.Companion).sortLabel(p0)
}
