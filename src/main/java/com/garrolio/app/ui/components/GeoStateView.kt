/*
 * A centered vertical panel shows one of four states: a spinner for LOADING or an icon for the
 * others, plus a title, body text and an optional action button. render sets all of these and
 * hides the button, so setAction must be called after each render to show it.
 */
package com.garrolio.app.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.garrolio.app.R
import com.google.android.material.button.MaterialButton

class GeoStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    enum class Type { LOADING, EMPTY, ERROR, OFFLINE }

    private val progress: ProgressBar
    private val mark: ImageView
    private val title: TextView
    private val body: TextView
    private val action: MaterialButton

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(GeoUi.dp(context, 24), GeoUi.dp(context, 16), GeoUi.dp(context, 24), GeoUi.dp(context, 16))
        LayoutInflater.from(context).inflate(R.layout.view_geo_state, this, true)
        progress = findViewById(R.id.stateProgress)
        mark = findViewById(R.id.stateMark)
        title = findViewById(R.id.stateTitle)
        body = findViewById(R.id.stateBody)
        action = findViewById(R.id.stateAction)
        // Starts in the EMPTY state with the placeholder strings, so the view has content before
        // any caller renders.
        render(Type.EMPTY, context.getString(R.string.placeholder_state_title), context.getString(R.string.placeholder_state_body))
    }

    fun render(type: Type, titleText: CharSequence, bodyText: CharSequence) {
        progress.visibility = if (type == Type.LOADING) VISIBLE else GONE
        mark.visibility = if (type == Type.LOADING) GONE else VISIBLE
        mark.setImageResource(
            when (type) {
                // LOADING uses the same icon as EMPTY, but that icon is hidden while loading.
                Type.LOADING,
                Type.EMPTY -> R.drawable.ic_ui_package
                Type.ERROR -> R.drawable.ic_ui_alert
                Type.OFFLINE -> R.drawable.ic_ui_radio
            },
        )
        title.text = titleText
        body.text = bodyText
        // Clearing the button and its listener here means a callback from an earlier state cannot
        // fire after the state changes.
        action.visibility = GONE
        action.setOnClickListener(null)
    }

    fun setAction(label: CharSequence, onClick: () -> Unit) {
        action.text = label
        action.visibility = VISIBLE
        // Each call replaces the previous click listener.
        action.setOnClickListener { onClick() }
    }
}
