/*
 * Displays sites in a RecyclerView, one row per site, and passes taps to a callback given by the
 * caller. Callers replace the whole list through submit, which redraws every row. Each Holder
 * fills its row from one site and sets that row's click handler again on every bind.
 */
package com.garrolio.app.ui.sites

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrolio.app.databinding.ItemSiteBinding
import com.garrolio.app.ui.mock.MockSite

class SiteAdapter(
    private val onClick: (MockSite) -> Unit,
) : RecyclerView.Adapter<SiteAdapter.Holder>() {
    /**
     * Starts empty, so no rows appear until submit is first called.
     */
    private var items: List<MockSite> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun submit(value: List<MockSite>) { items = value; notifyDataSetChanged() }
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemSiteBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    inner class Holder(private val b: ItemSiteBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(site: MockSite) {
            b.siteName.text = site.name
            b.siteSummary.text = "${site.present} présents · ${site.missing} manquants · ${site.unexpected} inattendu(s)"
            b.siteActivity.text = site.lastActivity
            // When attention is null, the row shows the fallback text instead of staying blank.
            b.siteAttention.text = site.attention ?: "Situation normale"
            b.root.setOnClickListener { onClick(site) }
        }
    }
}
