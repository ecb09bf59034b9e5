/*
 * Builds the record screens' views in code: a section heading, tappable relation rows, a framed
 * strip of metrics, a collapsible disclosure block and a label/value list. Every builder combines
 * GeoUi text, icon, column, divider and shape helpers and returns a new view that the caller must
 * attach to a parent. Only disclosure keeps state: an open flag created per call and captured by
 * its click listener. The other builders hold no state and can be called in any order.
 */
package com.garrolio.app.ui.records

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.garrolio.app.R
import com.garrolio.app.ui.components.GeoUi

object RecordUi {
    /**
     * One cell of the metrics strip. The label, value and date are stacked as text in that order,
     * and icon is passed to GeoUi.icon beside them.
     */
    data class Metric(
        val label: String,
        val value: String,
        val date: String,
        val icon: Int,
    )

    /**
     * Heading text with GeoUi.dp 12 of padding above and 8 below, so it stays apart from the rows
     * around it.
     */
    fun section(context: Context, title: String) =
        GeoUi.text(context, title, 15, strong = true, color = R.color.text_heading)
            .apply { setPadding(0, GeoUi.dp(context, 12), 0, GeoUi.dp(context, 8)) }

    fun relation(
        context: Context,
        label: String,
        value: String,
        @DrawableRes icon: Int,
        detail: String? = null,
        @ColorRes tone: Int = R.color.text_secondary,
        action: (() -> Unit)? = null,
    ): View {
        // The middle column has width 0 and weight 1, so it takes all the width left after the
        // icon tile and the optional chevron.
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A detail line adds a third text, so the minimum height grows from 60 to 68 to keep
            // rows with and without detail evenly spaced.
            minimumHeight = GeoUi.dp(context, if (detail == null) 60 else 68)
            setPadding(0, GeoUi.dp(context, 8), 0, GeoUi.dp(context, 8))
            addView(GeoUi.iconTile(context, icon))
            addView(GeoUi.column(context).apply {
                setPadding(GeoUi.dp(context, 10), 0, GeoUi.dp(context, 8), 0)
                addView(GeoUi.text(context, label, 11, color = R.color.text_secondary))
                addView(GeoUi.text(context, value, 14, strong = true, color = R.color.text_heading)
                    .apply { setPadding(0, GeoUi.dp(context, 3), 0, 0) })
                detail?.let { addView(GeoUi.text(context, it, 11, color = tone).apply { setPadding(0, GeoUi.dp(context, 3), 0, 0) }) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The chevron is drawn only for rows that have an action, so it marks which rows
            // respond to a tap.
            if (action != null) addView(GeoUi.icon(context, R.drawable.ic_ui_chevron, R.color.text_secondary, 18))
        }
        // Without an action the row is not made clickable or focusable here, and this code gives
        // it no content description.
        if (action != null) row.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
            contentDescription = "$label : $value · ${detail.orEmpty()} · Consulter"
        }
        return row
    }

    fun metrics(context: Context, values: List<Metric>): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(GeoUi.dp(context, 10), GeoUi.dp(context, 10), GeoUi.dp(context, 10), GeoUi.dp(context, 10))
        background = GeoUi.shape(context, R.color.surface, 12, R.color.border)
        // A divider goes before every cell except the first, so n metrics give n−1 dividers. For
        // example, three metrics lay out as cell, divider, cell, divider, cell. Each cell has
        // weight 1, so the cells share the width equally. An empty list leaves only the bordered
        // box.
        values.forEachIndexed { index, metric ->
            if (index > 0) addView(GeoUi.divider(context), LinearLayout.LayoutParams(GeoUi.dp(context, 1), GeoUi.dp(context, 46)).apply {
                marginStart = GeoUi.dp(context, 10); marginEnd = GeoUi.dp(context, 10)
            })
            addView(LinearLayout(context).apply {
                gravity = Gravity.TOP
                addView(GeoUi.icon(context, metric.icon, size = 19))
                addView(GeoUi.column(context).apply {
                    setPadding(GeoUi.dp(context, 8), 0, 0, 0)
                    addView(GeoUi.text(context, metric.label, 11, color = R.color.text_secondary))
                    addView(GeoUi.text(context, metric.value, 17, strong = true, color = R.color.text_heading)
                        .apply { setPadding(0, GeoUi.dp(context, 3), 0, 0) })
                    addView(GeoUi.text(context, metric.date, 11, color = R.color.text_secondary).apply {
                        setPadding(0, GeoUi.dp(context, 3), 0, 0)
                    })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun disclosure(
        context: Context,
        title: String,
        subtitle: String? = null,
        body: View,
        toggleId: Int,
        contentId: Int,
        expanded: Boolean = false,
        onToggle: (Boolean) -> Unit = {},
    ): View {
        // Created for each call and captured by the listener, so every disclosure keeps its own
        // state. The caller hears about changes only through onToggle.
        var opened = expanded
        val chevron = GeoUi.icon(context, R.drawable.ic_ui_expand, R.color.text_secondary, 18)
        val toggle = LinearLayout(context).apply {
            id = toggleId
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = GeoUi.dp(context, 48)
            addView(
                GeoUi.column(context).apply {
                    addView(GeoUi.text(context, title, 13, strong = true, color = R.color.text_heading))
                    subtitle?.let { addView(GeoUi.text(context, it, 11, color = R.color.text_secondary).apply { setPadding(0, GeoUi.dp(context, 3), 0, 0) }) }
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(chevron)
            isClickable = true
            isFocusable = true
            // The first label reads expanded, which still equals opened because no click has
            // happened yet.
            contentDescription = "$title · ${if (expanded) "Replier" else "Déplier"}"
            // Flip the state and keep body, chevron and accessibility label in sync.
            setOnClickListener {
                opened = !opened
                body.visibility = if (opened) View.VISIBLE else View.GONE
                chevron.rotation = if (opened) 180f else 0f
                contentDescription = "$title · ${if (opened) "Replier" else "Déplier"}"
                // Runs after the body, chevron and label are updated, and receives the new state.
                // For example, a block that starts collapsed passes true on the first click.
                onToggle(opened)
            }
        }
        // The body's visibility is set from opened here, which overrides whatever visibility the
        // caller gave it. This keeps the body in step with the chevron before any click.
        body.id = contentId
        body.visibility = if (opened) View.VISIBLE else View.GONE
        chevron.rotation = if (opened) 180f else 0f
        return GeoUi.column(context).apply {
            addView(GeoUi.divider(context))
            addView(toggle)
            // The body is attached as a child here, so it must not already have a parent, because
            // Android's addView rejects a view that already has one.
            addView(body)
        }
    }

    /**
     * Each pair adds a label and then its value. The padding is 8 above the label, 3 between the
     * two and 8 below the value, so consecutive rows sit 16 apart. An empty list gives an empty
     * column.
     */
    fun information(context: Context, rows: List<Pair<String, String>>) = GeoUi.column(context).apply {
        rows.forEach { (label, value) ->
            addView(GeoUi.text(context, label, 11, color = R.color.text_secondary).apply { setPadding(0, GeoUi.dp(context, 8), 0, 0) })
            addView(GeoUi.text(context, value, 13).apply { setPadding(0, GeoUi.dp(context, 3), 0, GeoUi.dp(context, 8)) })
        }
    }
}
