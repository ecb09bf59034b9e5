/*
 * A scrolling placeholder screen inflates a layout that holds a title, a description and a
 * GeoStateView. bind fills the two texts and always shows the state view as EMPTY with fixed
 * resource strings.
 */
package com.garrolio.app.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.garrolio.app.R

class DestinationPlaceholderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NestedScrollView(context, attrs, defStyleAttr) {

    private val title: TextView
    private val description: TextView
    private val state: GeoStateView

    init {
        // Stretches the inflated content to at least the height of the viewport, so short content
        // still fills the screen.
        isFillViewport = true
        LayoutInflater.from(context).inflate(R.layout.content_destination_placeholder, this, true)
        title = findViewById(R.id.placeholderTitle)
        description = findViewById(R.id.placeholderDescription)
        state = findViewById(R.id.placeholderState)
    }

    fun bind(titleText: CharSequence, descriptionText: CharSequence) {
        title.text = titleText
        description.text = descriptionText
        state.render(
            type = GeoStateView.Type.EMPTY,
            titleText = context.getString(R.string.placeholder_state_title),
            bodyText = context.getString(R.string.placeholder_state_body),
        )
    }
}
