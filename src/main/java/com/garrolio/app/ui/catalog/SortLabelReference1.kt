/*
 * Wraps CatalogView.Companion.sortLabel as a one-argument String-to-String function bound to a
 * receiver. invoke casts that receiver, so any other receiver type throws ClassCastException.
 */
package com.garrolio.app.ui.catalog

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("KotlinInternalInDebug")
private class SortLabelReference1(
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
