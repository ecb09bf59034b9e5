/*
 * Shows a form for creating a material record: a scrolling column of text fields and choice
 * buttons sits above a fixed save and cancel bar. Data flows one way. The owner pushes a
 * MaterialCreationState into render, which stores it, rewrites the fields without echoing them
 * back, and recomputes enabled states, labels and the notice. Local edits from the text watchers
 * and choice dialogs copy the stored draft, replace state and call onDraft at once. Saving,
 * reloading and reviewing are left to the callbacks, and only one chooser dialog is kept open at a
 * time.
 */
package com.garrolio.app.ui.records

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.garrolio.app.R
import com.garrolio.app.records.CreationProblem
import com.garrolio.app.records.MaterialChoice
import com.garrolio.app.records.MaterialCreationState
import com.garrolio.app.records.MaterialDraft
import com.garrolio.app.records.materialCategories
import com.garrolio.app.ui.beacons.ClientBeaconPresentation
import com.garrolio.app.ui.components.GeoUi
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MaterialCreationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val scroll = ScrollView(context).apply { isFillViewport = true; isFocusableInTouchMode = true }
    /**
     * Holds the last rendered state plus any local edits since then; render compares the incoming
     * value against it before replacing it.
     */
    private var state = MaterialCreationState()
    // Suppresses draft updates while render() writes the text fields.
    private var applyingDraft = false
    /**
     * The selection dialog currently shown, or null; choose, render and onDetachedFromWindow
     * dismiss it.
     */
    private var chooser: AlertDialog? = null
    /**
     * Called with the whole updated draft after every keystroke or selection, not with the single
     * changed field.
     */
    var onDraft: (MaterialDraft) -> Unit = {}
    var onSave: () -> Unit = {}
    var onCancel: () -> Unit = {}
    var onReload: () -> Unit = {}
    var onReview: (String) -> Unit = {}

    /**
     * Name input is capped at 120 characters by its length filter, the same bound shown by its
     * suffix counter and the invalid-input notice.
     */
    private val name = input(R.id.createMaterialName, 120)
    private val reference = input(R.id.createMaterialReference, 120)
    /**
     * Notes accept up to 500 characters over several lines; field() relies on the 500 value to
     * enable the counter and the taller box.
     */
    private val notes = input(R.id.createMaterialNotes, 500).apply {
        setSingleLine(false); minLines = 2; maxLines = 4; gravity = Gravity.TOP
    }
    /**
     * No "none" row is passed here, so every selectable row has an id and requireNotNull holds.
     */
    private val category = choiceButton(R.id.createMaterialCategory) {
        choose("Catégorie", materialCategories.map { MaterialChoice(it, ClientBeaconPresentation.category(context, it)) }, state.draft.category) { state = state.copy(draft = state.draft.copy(category = requireNotNull(it))); onDraft(state.draft) }
    }
    /**
     * With no preparation the list is empty, leaving only the "Aucun site attendu" row, which
     * clears siteId by passing null.
     */
    private val site = choiceButton(R.id.createMaterialSite) {
        choose("Site attendu", state.preparation?.sites.orEmpty(), state.draft.siteId, "Aucun site attendu") { state = state.copy(draft = state.draft.copy(siteId = it)); onDraft(state.draft) }
    }
    private val beacon = choiceButton(R.id.createMaterialBeacon) {
        choose("Beacon associé", state.preparation?.beacons.orEmpty(), state.draft.beaconId, "Aucun beacon") { state = state.copy(draft = state.draft.copy(beaconId = it)); onDraft(state.draft) }
    }
    /**
     * The polite live region lets accessibility services announce each new notice text.
     */
    private val notice = GeoUi.text(context, "", 13, color = R.color.warning).apply { id = R.id.createMaterialError; accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE }
    private val reload = GeoUi.button(context, "Recharger les choix", R.drawable.ic_ui_refresh) { onReload() }.apply { id = R.id.createMaterialReload }
    private val review = GeoUi.button(context, "Consulter les matériels", R.drawable.ic_ui_list) { onReview(state.draft.name) }.apply { id = R.id.createMaterialReview }
    private val save = GeoUi.button(context, "Créer le matériel", primary = true) { onSave() }.apply { id = R.id.createMaterialSave }
    private val cancel = GeoUi.button(context, "Annuler") { onCancel() }.apply { id = R.id.createMaterialCancel }
    /**
     * Back and Annuler both call onCancel.
     */
    private val back = GeoUi.button(context, "Matériels", R.drawable.ic_ui_back) { onCancel() }.apply { id = R.id.createMaterialBack; setPadding(0, 0, 0, 0) }
    private val beaconHelp = GeoUi.text(context, "", 12, color = R.color.text_secondary)

    init {
        // Being clickable, this view consumes touches so they do not pass to views behind it.
        orientation = VERTICAL; setBackgroundColor(GeoUi.color(context, R.color.background)); isClickable = true
        scroll.addView(GeoUi.column(context).apply {
            setPadding(dp(16), 0, dp(16), dp(12)); addView(back, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
            addView(GeoUi.text(context, "Nouveau matériel", 22, true, R.color.text_heading, true))
            addView(GeoUi.text(context, "Ajoutez un matériel à votre compte GeoBeacons.", 13, color = R.color.text_secondary).apply { setPadding(0, dp(6), 0, dp(12)) })
            addView(field("Nom du matériel *", name, 120))
            addView(label("Catégorie *")); addView(category, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(field("Référence métier", reference, 120))
            addView(field("Notes", notes, 500, "Facultatives"))
            addView(RecordUi.section(context, "Affectations facultatives")); addView(GeoUi.divider(context))
            addView(label("Site attendu")); addView(site, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(label("Beacon associé")); addView(beacon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(beaconHelp, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); bottomMargin = dp(8) })
            addView(notice); addView(reload, LayoutParams(LayoutParams.MATCH_PARENT, dp(48))); addView(review, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        })
        // Zero height with weight 1 gives the scroll all remaining space, keeping the save bar
        // pinned below it.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(GeoUi.column(context).apply {
            setPadding(dp(16), dp(8), dp(16), dp(4)); setBackgroundColor(GeoUi.color(context, R.color.background))
            addView(save, LayoutParams(LayoutParams.MATCH_PARENT, dp(48))); addView(cancel, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Each field is paired with a function that copies state.draft at call time, so edits made
        // earlier to other fields are kept.
        listOf(name to { n: String -> state.draft.copy(name = n) }, reference to { n: String -> state.draft.copy(reference = n) }, notes to { n: String -> state.draft.copy(notes = n) }).forEach { (view, transform) ->
            view.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                // The applyingDraft check stops render's own setText calls from being reported back
                // through onDraft.
                override fun afterTextChanged(s: Editable?) { if (!applyingDraft) { state = state.copy(draft = transform(s?.toString().orEmpty())); onDraft(state.draft) } } })
        }
        // The first render with a default state sets labels, notice and enabled states before the
        // owner pushes anything.
        render(state)
    }

    fun render(value: MaterialCreationState) {
        // True only when the form opens or when a new session arrives while open. For example,
        // open session 1 followed by open session 2 gives true, and the same session again gives
        // false.
        val opened = value.open && (!state.open || state.session != value.session)
        if (opened || !value.open) {
            name.clearFocus(); reference.clearFocus(); notes.clearFocus()
            // Scrolls to the top immediately and again after the next layout pass, since new field
            // text can change the content height.
            if (opened) { scroll.requestFocus(); scroll.scrollTo(0, 0); scroll.post { scroll.scrollTo(0, 0) } }
        }
        // A dialog left open from an earlier session would write its choice into the new draft, so
        // it is closed here.
        if (state.session != value.session || !value.open) { chooser?.dismiss(); chooser = null }
        state = value
        // Fields are rewritten only when their text differs, so typing keeps its cursor; after a
        // replacement the cursor moves to the end.
        applyingDraft = true; listOf(name to value.draft.name, reference to value.draft.reference, notes to value.draft.notes).forEach { (view, text) -> if (view.text.toString() != text) { view.setText(text); view.setSelection(view.length()) } }; applyingDraft = false
        category.text = ClientBeaconPresentation.category(context, value.draft.category)
        val preparation = value.preparation
        // An id that is set but missing from the preparation, including when preparation is null,
        // shows the re-select prompt instead of a name.
        site.text = preparation?.sites?.firstOrNull { it.id == value.draft.siteId }?.name ?: if (value.draft.siteId == null) "Aucun site attendu" else "Site à sélectionner à nouveau"
        beacon.text = preparation?.beacons?.firstOrNull { it.id == value.draft.beaconId }?.let { listOfNotNull(it.name, it.detail).joinToString(" · ") } ?: if (value.draft.beaconId == null) "Aucun beacon" else "Beacon à sélectionner à nouveau"
        val busy = value.loading || value.saving
        // Editing needs a connection, no load or save in progress, no uncertain result, and no
        // DENIED problem.
        val editable = value.connected && !busy && !value.uncertain && value.problem != CreationProblem.DENIED
        listOf(name, reference, notes, category).forEach { it.isEnabled = editable }
        // Site and beacon choices also need loaded preparation data to choose from.
        listOf(site, beacon).forEach { it.isEnabled = editable && value.preparation != null }
        // Leaving is blocked only while saving.
        cancel.isEnabled = !value.saving; back.isEnabled = !value.saving
        // Four labels: saving or idle, each in the uncertain form or the normal one.
        save.text = if (value.saving) if (value.uncertain) "Vérification…" else "Création…" else if (value.uncertain) "Vérifier la création" else "Créer le matériel"
        // True only when each chosen id is null or present in the preparation. For example,
        // beaconId "b1" with a null preparation gives false.
        val choicesValid = (value.draft.siteId == null || preparation?.sites?.any { it.id == value.draft.siteId } == true) && (value.draft.beaconId == null || preparation?.beacons?.any { it.id == value.draft.beaconId } == true)
        // In the uncertain state the button is enabled only when createdId is known, so it then
        // serves as a verification step rather than a second creation.
        save.isEnabled = value.open && value.connected && !busy && value.preparation != null && value.draft.valid() && value.problem !in listOf(CreationProblem.DENIED, CreationProblem.CONFLICT) && (!value.uncertain || value.createdId != null) && choicesValid
        save.alpha = if (save.isEnabled) 1f else .5f
        // The first matching case wins, so a lost connection outranks loading and every problem.
        notice.text = when {
            !value.connected && value.open -> "Connexion requise pour créer un matériel. Votre saisie est conservée."
            value.loading -> "Chargement des choix du compte…"
            value.problem == CreationProblem.UNCONFIRMED -> if (value.createdId != null) "La création doit être vérifiée. Vérifiez son enregistrement avant de continuer." else "La création n’a pas pu être confirmée. Le matériel peut déjà exister : consultez la liste avant toute nouvelle création."
            value.problem == CreationProblem.INVALID_INPUT -> "Vérifiez le nom (1 à 120 caractères), la catégorie et les affectations choisies."
            value.problem == CreationProblem.CONFLICT -> "Un beacon ou un site n’est plus disponible. Rechargez les choix puis vérifiez les affectations."
            value.problem == CreationProblem.DENIED -> "Ce compte n’est pas autorisé à créer un matériel."
            value.problem == CreationProblem.NETWORK -> "Impossible de charger les choix. Vérifiez votre connexion et réessayez."
            value.problem == CreationProblem.UNAVAILABLE -> "La création est momentanément indisponible. Réessayez."
            else -> ""
        }
        // Reload is offered only for problems other than DENIED and INVALID_INPUT, and only while
        // connected, idle and not uncertain.
        notice.isVisible = notice.text.isNotEmpty(); reload.isVisible = !busy && !value.uncertain && value.connected && value.problem !in listOf(null, CreationProblem.DENIED, CreationProblem.INVALID_INPUT)
        // Review passes the current draft name to onReview and appears only after an uncertain
        // result once saving stops.
        review.isVisible = value.uncertain && !value.saving
        // The no-beacon message appears only when preparation is loaded with zero beacons; a null
        // preparation gets the generic line.
        beaconHelp.text = if (preparation?.beacons?.isEmpty() == true) "Aucun beacon actif n’est disponible. Vous pouvez créer le matériel sans beacon." else "Vous pourrez associer un beacon disponible."
    }

    private fun input(id: Int, max: Int) = TextInputEditText(context).apply {
        this.id = id; isSingleLine = true; textSize = 14f; typeface = GeoUi.font(context); background = null
        filters = arrayOf(InputFilter.LengthFilter(max)); setPadding(dp(12), dp(12), dp(12), dp(12))
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    private fun label(text: String) = GeoUi.text(context, text, 12, true, R.color.text_heading).apply { setPadding(0, dp(6), 0, dp(4)) }
    /**
     * The counter is enabled only when max is 500, which applies to notes; the name field gets a
     * suffix counter instead.
     */
    private fun field(caption: String, input: TextInputEditText, max: Int, placeholder: String? = null) = GeoUi.column(context).apply {
        addView(label(caption))
        input.hint = placeholder
        val layout = TextInputLayout(context, null, com.google.android.material.R.attr.textInputStyle).apply {
            isHintEnabled = false; boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            boxStrokeWidth = dp(1); boxStrokeWidthFocused = dp(1); boxBackgroundColor = GeoUi.color(context, R.color.surface)
            isCounterEnabled = max == 500; counterMaxLength = max
            setBoxStrokeColorStateList(ColorStateList(arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(GeoUi.color(context, R.color.primary), GeoUi.color(context, R.color.border))))
            // This identity check targets the name field only. Its watcher ignores applyingDraft, so the
            // suffix also follows text set by render.
            if (input === name) {
                suffixText = "0/120"; setSuffixTextAppearance(R.style.TextAppearance_GeoBeacons_BodySecondary)
                input.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) { suffixText = "${s?.length ?: 0}/120" } })
            }
            addView(input, LayoutParams(LayoutParams.MATCH_PARENT, dp(if (max == 500) 72 else 48)))
        }
        addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
    private fun choiceButton(id: Int, action: () -> Unit) = GeoUi.button(context, "", R.drawable.ic_ui_expand) { action() }.apply {
        this.id = id; minimumHeight = dp(48); gravity = Gravity.START or Gravity.CENTER_VERTICAL; textSize = 14f
        typeface = GeoUi.font(context); iconGravity = MaterialButton.ICON_GRAVITY_END
        backgroundTintList = ColorStateList.valueOf(GeoUi.color(context, R.color.surface)); strokeWidth = dp(1); strokeColor = ColorStateList.valueOf(GeoUi.color(context, R.color.border))
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }
    /**
     * Builds a searchable single-choice dialog. When none is given, a null row labelled with it
     * comes first, and picking that row passes null to onSelect.
     */
    private fun choose(title: String, values: List<MaterialChoice>, selected: String?, none: String? = null, onSelect: (String?) -> Unit) {
        chooser?.dismiss()
        val search = TextInputEditText(context).apply { hint = "Rechercher"; textSize = 14f; isSingleLine = true; contentDescription = "Rechercher · $title" }
        val list = ListView(context).apply { choiceMode = ListView.CHOICE_MODE_SINGLE }
        var visible = emptyList<MaterialChoice?>()
        fun populate() {
            val query = search.text.toString().trim()
            // The query is trimmed and matched case-insensitively against "name detail"; the null
            // row is kept whatever the query.
            visible = (if (none == null) emptyList<MaterialChoice?>() else listOf<MaterialChoice?>(null)) + values.filter { "${it.name} ${it.detail.orEmpty()}".contains(query, true) }
            list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, visible.map { choice -> choice?.let { listOfNotNull(it.name, it.detail).joinToString(" · ") } ?: none.orEmpty() })
            // When selected is null the null row matches, because null == null, so "Aucun beacon"
            // shows as checked.
            visible.indexOfFirst { it?.id == selected }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
        }
        // visible and the adapter are rebuilt together in populate, so index i always refers to
        // the row that was tapped.
        list.setOnItemClickListener { _, _, i, _ -> onSelect(visible[i]?.id); chooser?.dismiss() }
        populate()
        val content = GeoUi.column(context).apply { setPadding(dp(16), 0, dp(16), 0); addView(search, LayoutParams(LayoutParams.MATCH_PARENT, dp(48))); addView(list, LayoutParams(LayoutParams.MATCH_PARENT, dp(280))) }
        search.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = populate() })
        // The negative button only closes the dialog; no selection is reported.
        chooser = MaterialAlertDialogBuilder(context).setTitle(title).setView(content).setNegativeButton("Annuler", null).show()
    }
    private fun dp(value: Int) = GeoUi.dp(context, value)
    /**
     * Closes any open chooser before detaching so the dialog does not outlive the view's window.
     */
    override fun onDetachedFromWindow() { chooser?.dismiss(); chooser = null; super.onDetachedFromWindow() }
}
