/*
 * Forwards a material id to MainActivity.reviewCreatedMaterials and acts as a (String) -> Unit
 * callback.
 */
package com.garrolio.app.ui

private class ReviewCreatedMaterialsReference(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(materialId: String) {
        activity.reviewCreatedMaterials(materialId)
    }
}
