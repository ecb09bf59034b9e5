/*
 * A self-contained site list with a search box, a count label, the list itself and an empty-state
 * view. Every text change runs render, which searches the full site set with the typed query and
 * pushes the result to the adapter. The first render uses an empty query and so shows all sites.
 * Taps go to whatever listener setOnSiteClickListener set most recently.
 */
package com.garrolio.app.ui.sites

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.garrolio.app.databinding.ViewSitesBinding
import com.garrolio.app.ui.components.GeoStateView
import com.garrolio.app.ui.mock.MockGeoData
import com.garrolio.app.ui.mock.MockSite

class SitesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val binding = ViewSitesBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * The lambda reads onSiteClick at tap time, so a listener set later still takes effect. Until
     * a listener is set, taps do nothing.
     */
    private val adapter = SiteAdapter { onSiteClick?.invoke(it) }
    private var onSiteClick: ((MockSite) -> Unit)? = null

    init {
        binding.siteList.layoutManager = LinearLayoutManager(context)
        binding.siteList.adapter = adapter
        binding.siteList.itemAnimator = null
        binding.siteSearchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = render(s?.toString().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        render("")
    }

    fun setOnSiteClickListener(listener: (MockSite) -> Unit) { onSiteClick = listener }

    private fun render(query: String) {
        val result = SiteFilters.search(MockGeoData.sites, query)
        // Counts the filtered results, not all sites; for example, three matches show "3 sites".
        binding.siteCount.text = "${result.size} sites"
        binding.siteList.isGone = result.isEmpty()
        binding.siteState.isVisible = result.isEmpty()
        if (result.isEmpty()) {
            binding.siteState.render(GeoStateView.Type.EMPTY, "Aucun site trouvé", "Modifiez votre recherche.")
        }
        adapter.submit(result)
    }
}
