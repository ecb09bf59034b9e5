/*
 * A horizontal bar of five destination views is inflated from a layout. A click on any of them
 * goes through selectedItemId, whose setter marks that destination selected, sets the font of its
 * direct TextView children, and then calls the one registered listener.
 */
package com.garrolio.app.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.garrolio.app.R

class GeoBottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private var listener: ((Int) -> Unit)? = null

    // Ids that are not one of the destinations are ignored.
    var selectedItemId: Int = R.id.nav_dashboard
        set(value) {
            if (value !in destinations.map { it.id }) return
            field = value
            destinations.forEach { destination ->
                destination.isSelected = destination.id == value
                (destination as? ViewGroup)?.let { group ->
                    for (index in 0 until group.childCount) {
                        val child = group.getChildAt(index)
                        (child as? TextView)?.typeface = GeoUi.font(context, bold = destination.id == value)
                    }
                }
            }
            // This runs on every accepted assignment, including a click on the already selected
            // item, because the setter never compares the new id with the old value.
            listener?.invoke(value)
        }

    private val destinations: List<View>

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.view_bottom_navigation, this, true)
        destinations = listOf(
            findViewById<View>(R.id.nav_dashboard),
            findViewById<View>(R.id.nav_sites),
            findViewById<View>(R.id.nav_materials),
            findViewById<View>(R.id.nav_beacons),
            findViewById<View>(R.id.nav_scanner),
        )

        destinations.forEach { destination ->
            destination.setOnClickListener { selectedItemId = destination.id }
        }
        // The property initializer writes the backing field directly. So this assignment is what
        // first applies the selected state and fonts, now that destinations exists. The listener
        // is still null here, so nothing is notified.
        selectedItemId = R.id.nav_dashboard
    }

    fun setOnItemSelectedListener(onSelected: (Int) -> Unit) {
        listener = onSelected
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Scales below 1 count as 1, so the bar never gets shorter than 64 dp. At a scale of 1.3
        // the extra is 0.3 × 32 = 9.6, truncated to 9, which gives 73 dp.
        val scale = resources.configuration.fontScale.coerceAtLeast(1f)
        layoutParams = layoutParams.apply {
            height = GeoUi.dp(context, 64 + ((scale - 1f) * 32f).toInt())
        }
    }
}
