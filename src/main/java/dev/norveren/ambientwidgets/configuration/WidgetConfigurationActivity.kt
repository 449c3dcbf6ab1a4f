/*
 * Lets the user configure one placed widget, or the default settings of a widget definition, by
 * editing a draft selection against a live preview. onCreate resolves the definition from the
 * launching intent. It then takes the draft from saved state, or else loads it from the instance
 * or defaults store, normalizes it and builds the view tree. Every editor control replaces the
 * immutable draft with a copy and redraws the preview; choosing a Clock face also rebuilds the
 * editor. save() writes the draft to the matching store, requests a refresh and a scheduler sync,
 * and reports RESULT_OK only when the write succeeded.
 */
package dev.norveren.ambientwidgets.configuration

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.AnalogClock
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextClock
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import dev.norveren.ambientwidgets.R
import dev.norveren.ambientwidgets.catalog.UtilityWidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetCatalog
import dev.norveren.ambientwidgets.faces.FaceBitmap
import dev.norveren.ambientwidgets.faces.FaceEnvironment
import dev.norveren.ambientwidgets.faces.FacePalette
import dev.norveren.ambientwidgets.glance.WidgetRefreshScheduler
import dev.norveren.ambientwidgets.liveClockOverrides
import dev.norveren.ambientwidgets.state.LiveTimeFormat
import dev.norveren.ambientwidgets.state.LiveTimeZoneMode
import dev.norveren.ambientwidgets.state.WidgetDefaultsStore
import dev.norveren.ambientwidgets.state.WidgetDefinition
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import dev.norveren.ambientwidgets.state.WidgetKind
import dev.norveren.ambientwidgets.state.WidgetThemes
import dev.norveren.ambientwidgets.toClockWidgetStyle
import dev.norveren.ambientwidgets.utilities.InstrumentObservationCache
import dev.norveren.ambientwidgets.utilities.OfflineUtilityModels

import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Picker, live preview and defaults editor with no networking. */
open class WidgetConfigurationActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no widget id, which is the case when the
     * activity is opened through forDefaults().
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * True only when this instance is a WidgetDefaultsEditorActivity. It picks the titles, the
     * store that is read and written, and the shape of the result.
     */
    private var editingDefaults = false
    /**
     * Null when no definition could be resolved; buildScreen then shows only the error text and a
     * Cancel button.
     */
    private var definition: WidgetDefinition? = null
    /**
     * The working selection, replaced wholesale through copy() on every change. It is null exactly
     * when definition is null, so currentSelection() returns before it touches editor, which is
     * never initialized in that case.
     */
    private var draft: WidgetInstanceSelection? = null
    /**
     * Nullable because it is created only on the success path; renderPreview() returns early while
     * it is null.
     */
    private var preview: FrameLayout? = null
    /**
     * Assigned only after definition and draft are known to be present.
     */
    private lateinit var editor: LinearLayout
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else so that pressing back or finishing early reports a cancel. A
        // widget host treats a configuration activity that does not return RESULT_OK as a
        // cancelled placement.
        setResult(RESULT_CANCELED)
        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        editingDefaults = this is WidgetDefaultsEditorActivity
        definition = when {
            // The defaults editor is addressed by a definition id from forDefaults(); a missing
            // extra passes null to byId.
            editingDefaults -> WidgetDefinitionRegistry.byId(intent.getStringExtra(EXTRA_DEFINITION_ID))
            appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ->
                WidgetDefinitionRegistry.forWidgetId(this, appWidgetId)
            else -> null
        }
        // A saved draft takes priority over stored values, so recreation keeps unsaved edits.
        // Either source goes through normalizeForEditor so that the theme radio group has a
        // matching entry.
        draft = definition?.let { definition ->
            (restoreDraft(savedInstanceState, definition) ?: initialSelection(definition))
                .normalizeForEditor()
        }
        buildScreen()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Goes through currentSelection() so that locale text typed but not yet committed by a
        // focus change survives recreation.
        currentSelection()?.let { saveDraft(outState, it) }
        super.onSaveInstanceState(outState)
    }

    private fun buildScreen() {
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val root = verticalLayout().apply {
            val inset = dp(20)
            setPadding(inset, inset, inset, inset)
            setBackgroundColor(COLOR_BACKGROUND)
        }
        scroll.addView(root)
        setContentView(scroll)

        root.addView(heading(
            getString(
                if (editingDefaults) R.string.widget_defaults_title
                else R.string.widget_configuration_title
            )
        ))
        root.addView(body(definition?.displayName() ?: getString(R.string.widget_configuration_error)))
        // Hidden until a resolution or save failure. It is marked important for accessibility so
        // that the announcement sent from save() reaches screen readers.
        error = body("").apply {
            setTextColor(COLOR_ERROR)
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        root.addView(error)

        // Local copies let the compiler smart-cast the mutable properties after the null check.
        val definition = definition
        val draft = draft
        if (definition == null || draft == null) {
            error.text = getString(R.string.widget_configuration_error)
            error.visibility = View.VISIBLE
            root.addView(actionButton(getString(R.string.widget_configuration_cancel)) { finish() })
            return
        }

        preview = FrameLayout(this).apply {
            minimumHeight = dp(210)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            contentDescription = "Widget preview"
        }
        // Fixed at 230dp tall, leaving room for the 210dp minimum content plus padding.
        root.addView(preview, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(230),
        ))
        editor = verticalLayout()
        root.addView(editor)
        buildEditor(definition, draft)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            addView(
                actionButton(getString(R.string.widget_configuration_cancel)) { finish() },
                weighted(),
            )
            addView(
                actionButton(
                    getString(
                        if (editingDefaults) R.string.widget_defaults_save
                        else R.string.widget_configuration_save
                    ),
                ) { save() },
                weighted(),
            )
        })
        // Runs after the editor exists so that currentSelection() can read the locale field.
        renderPreview()
    }

    private fun buildEditor(definition: WidgetDefinition, draft: WidgetInstanceSelection) {
        // Clearing first lets a face change call this again without stacking duplicate groups.
        editor.removeAllViews()
        when (draft) {
            is WidgetInstanceSelection.Clock -> buildClockEditor(definition, draft)
            is WidgetInstanceSelection.Information -> buildInformationEditor(definition, draft)
            is WidgetInstanceSelection.LiveClock -> buildLiveClockEditor(draft)
        }
    }

    private fun buildClockEditor(
        definition: WidgetDefinition,
        selection: WidgetInstanceSelection.Clock,
    ) {
        editor.addView(sectionLabel(getString(R.string.widget_configuration_content)))
        // Either requireNotNull throws if the clock definition has no tier or its tier has no
        // collection.
        val faces = requireNotNull(WidgetCatalog.collectionFor(requireNotNull(definition.tier))).faceIDs
        editor.addView(choiceGroup(faces, selection.faceId, ::friendlyName) { faceId ->
            val current = draft as WidgetInstanceSelection.Clock
            // The fixed face always gets its paired theme. For other faces a theme that is still
            // selectable is kept, and anything else falls back to the first selectable id,
            // matching normalizeForEditor.
            val nextTheme = if (faceId == "braun") "braun-white"
            else if (current.themeId in WidgetThemes.selectableIds) current.themeId
            else WidgetThemes.selectableIds.first()
            draft = current.copy(faceId = faceId, themeId = nextTheme)
            // The editor is rebuilt because the theme group below exists only for faces other than
            // the fixed one.
            buildEditor(definition, requireNotNull(draft))
            renderPreview()
        })
        if (selection.faceId != "braun") {
            editor.addView(sectionLabel(getString(R.string.widget_configuration_theme)))
            editor.addView(choiceGroup(
                WidgetThemes.selectableIds,
                selection.themeId,
                ::friendlyName,
            ) { themeId ->
                val current = draft as WidgetInstanceSelection.Clock
                draft = current.copy(themeId = themeId)
                renderPreview()
            })
        }
    }

    private fun buildInformationEditor(
        definition: WidgetDefinition,
        selection: WidgetInstanceSelection.Information,
    ) {
        editor.addView(sectionLabel(getString(R.string.widget_configuration_content)))
        // Uses the same tier lookup as the clock editor and throws on the same missing values.
        val ids = requireNotNull(UtilityWidgetCatalog.collectionFor(requireNotNull(definition.tier))).utilityIDs
        editor.addView(choiceGroup(ids, selection.contentId, ::utilityName) { contentId ->
            val current = draft as WidgetInstanceSelection.Information
            // The positional argument sets the first constructor property, contentId.
            draft = current.copy(contentId)
            renderPreview()
        })
    }

    private fun buildLiveClockEditor(selection: WidgetInstanceSelection.LiveClock) {
        editor.addView(sectionLabel(getString(R.string.widget_configuration_theme)))
        editor.addView(choiceGroup(WidgetThemes.selectableIds, selection.themeId, ::friendlyName) {
            val current = draft as WidgetInstanceSelection.LiveClock
            draft = current.copy(themeId = it)
            renderPreview()
        })
        editor.addView(CheckBox(this).apply {
            text = getString(R.string.widget_configuration_show_date)
            isChecked = selection.showDate
            minHeight = dp(48)
            setOnCheckedChangeListener { _, checked ->
                val current = draft as WidgetInstanceSelection.LiveClock
                draft = current.copy(showDate = checked)
                renderPreview()
            }
        })
        editor.addView(sectionLabel(getString(R.string.widget_configuration_time_format)))
        editor.addView(enumGroup(
            listOf(
                LiveTimeFormat.SYSTEM to getString(R.string.widget_configuration_system_time),
                LiveTimeFormat.TWELVE_HOUR to getString(R.string.widget_configuration_twelve_hour),
                LiveTimeFormat.TWENTY_FOUR_HOUR to getString(R.string.widget_configuration_twenty_four_hour),
            ),
            selection.timeFormat,
        ) {
            val current = draft as WidgetInstanceSelection.LiveClock
            draft = current.copy(timeFormat = it)
            renderPreview()
        })
        editor.addView(sectionLabel(getString(R.string.widget_configuration_time_zone)))
        // Sorted once per editor build; the spinner position in onItemSelected indexes this same
        // list.
        val zones = TimeZone.getAvailableIDs().sorted()
        val zoneSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@WidgetConfigurationActivity,
                android.R.layout.simple_spinner_dropdown_item,
                zones,
            )
            // indexOf returns -1 for an id that is not in the platform list, and coerceAtLeast(0)
            // then shows the first sorted zone instead of passing an invalid position.
            setSelection(zones.indexOf(selection.timeZoneId).coerceAtLeast(0))
            minimumHeight = dp(48)
        }
        editor.addView(enumGroup(
            listOf(
                LiveTimeZoneMode.SYSTEM to getString(R.string.widget_configuration_system_zone),
                LiveTimeZoneMode.SELECTED to getString(R.string.widget_configuration_selected_zone),
            ),
            selection.timeZoneMode,
        ) {
            val current = draft as WidgetInstanceSelection.LiveClock
            draft = current.copy(timeZoneMode = it)
            // The spinner is enabled only in SELECTED mode. The stored timeZoneId is kept while
            // the spinner is disabled, so switching back restores it.
            zoneSpinner.isEnabled = it == LiveTimeZoneMode.SELECTED
            renderPreview()
        })
        // Sets the initial enabled state, because the group's listener fires only on later
        // changes.
        zoneSpinner.isEnabled = selection.timeZoneMode == LiveTimeZoneMode.SELECTED
        zoneSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val current = draft as WidgetInstanceSelection.LiveClock
                draft = current.copy(timeZoneId = zones[position])
                renderPreview()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        editor.addView(zoneSpinner)
        editor.addView(sectionLabel(getString(R.string.widget_configuration_locale)))
        // Free text with no validation here. An empty field shows the device locale tag as a hint
        // but saves the empty string.
        val localeField = EditText(this).apply {
            setText(selection.localeTag)
            hint = Locale.getDefault().toLanguageTag()
            minHeight = dp(48)
            isSingleLine = true
            // Commits the text only when focus leaves the field; currentSelection() covers edits
            // where focus never moves.
            setOnFocusChangeListener { _, focused ->
                if (!focused) {
                    val current = draft as WidgetInstanceSelection.LiveClock
                    draft = current.copy(localeTag = text.toString())
                }
            }
            // The tag lets currentSelection() find this field without keeping a reference to it.
            tag = LOCALE_FIELD_TAG
        }
        editor.addView(localeField)
    }

    private fun currentSelection(): WidgetInstanceSelection? {
        val base = draft ?: return null
        // Returns null when the editor holds no locale field, that is, for every kind other than
        // LiveClock.
        val field = editor.findViewWithTag<EditText>(LOCALE_FIELD_TAG)
        return if (base is WidgetInstanceSelection.LiveClock && field != null) {
            base.copy(localeTag = field.text.toString())
        } else base
    }

    private fun save() {
        val definition = definition ?: return
        val selection = currentSelection() ?: return
        // Each store reports success as a Boolean, and a false result keeps the activity open.
        val saved = if (editingDefaults) {
            WidgetDefaultsStore.save(this, definition, selection)
        } else {
            WidgetInstanceStore.saveOwned(this, appWidgetId, selection)
        }
        // Shows the error and announces it, leaving the draft intact so the user can retry or
        // cancel.
        if (!saved) {
            this.error.text = getString(R.string.widget_configuration_save_error)
            this.error.visibility = View.VISIBLE
            this.error.sendAccessibilityEvent(
                android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT
            )
            return
        }
        // Passes a null onlyId for defaults instead of a single widget id.
        WidgetEditorRefresh.refresh(
            context = this,
            definition = definition,
            onlyId = if (editingDefaults) null else appWidgetId,
        )
        WidgetRefreshScheduler.sync(this)
        // For a placed widget, the result echoes the widget id, as the app-widget configuration
        // contract expects.
        if (editingDefaults) setResult(RESULT_OK) else setResult(
            RESULT_OK,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
        )
        finish()
    }

    /**
     * A placed widget with nothing stored yet starts from the definition's defaults.
     */
    private fun initialSelection(definition: WidgetDefinition): WidgetInstanceSelection =
        if (editingDefaults) {
            WidgetDefaultsStore.load(this, definition)
        } else {
            WidgetInstanceStore.load(this, appWidgetId, definition)
                ?: WidgetDefaultsStore.load(this, definition)
        }

    /**
     * Puts a loaded or restored Clock selection into a state the editor can show. The fixed face
     * is forced to its paired theme, and an unselectable theme becomes the first selectable id.
     * Other kinds pass through unchanged.
     */
    private fun WidgetInstanceSelection.normalizeForEditor(): WidgetInstanceSelection = when (this) {
        is WidgetInstanceSelection.Clock -> when {
            faceId == "braun" -> copy(themeId = "braun-white")
            themeId !in WidgetThemes.selectableIds -> copy(
                themeId = WidgetThemes.selectableIds.first()
            )
            else -> this
        }
        else -> this
    }

    private fun restoreDraft(
        state: Bundle?,
        definition: WidgetDefinition,
    ): WidgetInstanceSelection? {
        // A null state means a fresh start, so the caller falls back to initialSelection().
        state ?: return null
        return when (definition.kind) {
            // A missing face or content key yields null for the whole draft. The `return null`
            // inside the argument list exits restoreDraft itself, which sends onCreate to the
            // stored values.
            WidgetKind.CLOCK -> WidgetInstanceSelection.Clock(
                faceId = state.getString(STATE_FACE) ?: return null,
                themeId = state.getString(STATE_THEME) ?: "phosphor",
            )
            WidgetKind.INFORMATION -> WidgetInstanceSelection.Information(
                state.getString(STATE_CONTENT) ?: return null
            )
            // Every LiveClock field falls back on its own. An unknown enum name makes valueOf
            // throw, runCatching turns that into null, and the value becomes SYSTEM: a saved
            // "TWELVE_HOUR" restores, while "12h" becomes SYSTEM.
            WidgetKind.DIGITAL, WidgetKind.ANALOG -> WidgetInstanceSelection.LiveClock(
                themeId = state.getString(STATE_THEME) ?: "phosphor",
                showDate = state.getBoolean(STATE_SHOW_DATE, true),
                timeFormat = state.getString(STATE_FORMAT)
                    ?.let { runCatching { LiveTimeFormat.valueOf(it) }.getOrNull() }
                    ?: LiveTimeFormat.SYSTEM,
                timeZoneMode = state.getString(STATE_ZONE_MODE)
                    ?.let { runCatching { LiveTimeZoneMode.valueOf(it) }.getOrNull() }
                    ?: LiveTimeZoneMode.SYSTEM,
                timeZoneId = state.getString(STATE_ZONE) ?: TimeZone.getDefault().id,
                localeTag = state.getString(STATE_LOCALE) ?: Locale.getDefault().toLanguageTag(),
            )
        }
    }

    /**
     * The keys mirror restoreDraft. Enums are stored by name so that valueOf can read them back,
     * and the theme key is shared by Clock and LiveClock.
     */
    private fun saveDraft(out: Bundle, selection: WidgetInstanceSelection) {
        when (selection) {
            is WidgetInstanceSelection.Clock -> {
                out.putString(STATE_FACE, selection.faceId)
                out.putString(STATE_THEME, selection.themeId)
            }
            is WidgetInstanceSelection.Information -> {
                out.putString(STATE_CONTENT, selection.contentId)
            }
            is WidgetInstanceSelection.LiveClock -> {
                out.putString(STATE_THEME, selection.themeId)
                out.putBoolean(STATE_SHOW_DATE, selection.showDate)
                out.putString(STATE_FORMAT, selection.timeFormat.name)
                out.putString(STATE_ZONE_MODE, selection.timeZoneMode.name)
                out.putString(STATE_ZONE, selection.timeZoneId)
                out.putString(STATE_LOCALE, selection.localeTag)
            }
        }
    }

    private fun renderPreview() {
        val target = preview ?: return
        val definition = definition ?: return
        val selection = currentSelection() ?: return
        // The preview is rebuilt from scratch on every call, so each control only has to update
        // draft and call this.
        target.removeAllViews()
        // A Clock theme id unknown to FacePalette falls back to the face's default palette.
        // Information previews always use the "phosphor" theme.
        val palette = when (selection) {
            is WidgetInstanceSelection.Clock -> FacePalette.byId(selection.themeId)
                ?: FacePalette.defaultFor(selection.faceId)
            is WidgetInstanceSelection.LiveClock -> WidgetThemes.palette(selection.themeId)
            is WidgetInstanceSelection.Information -> WidgetThemes.palette("phosphor")
        }
        target.setBackgroundColor(palette.background)
        val child = when (selection) {
            is WidgetInstanceSelection.Clock -> ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "${friendlyName(selection.faceId)} preview"
                // Rendered at a fixed 720×380 pixels with preview set in the environment, then
                // scaled into the frame by FIT_CENTER.
                setImageBitmap(
                    FaceBitmap.render(
                        faceId = selection.faceId,
                        widthPixels = 720,
                        heightPixels = 380,
                        date = Date(),
                        environment = FaceEnvironment(
                            preview = true,
                            palette = palette,
                        ),
                    )
                )
            }
            is WidgetInstanceSelection.Information -> TextView(this).apply {
                // The lambda gives the model read access to cached observations by key, so the
                // preview uses only locally stored data.
                val snapshot = OfflineUtilityModels.snapshot(selection.contentId, Date()) {
                    InstrumentObservationCache.read(this@WidgetConfigurationActivity, it)
                }
                text = buildString {
                    append(snapshot.title)
                    append('\n')
                    append(snapshot.headline)
                    append('\n')
                    append(snapshot.detail)
                    // The supporting line is appended only when there is at least one entry, so no
                    // trailing blank line appears.
                    if (snapshot.supporting.isNotEmpty()) {
                        append('\n')
                        append(snapshot.supporting.joinToString(" · "))
                    }
                }
                gravity = Gravity.CENTER
                textSize = 26f
                setTextColor(palette.text)
                contentDescription = "${utilityName(selection.contentId)} preview"
            }
            is WidgetInstanceSelection.LiveClock -> {
                val style = selection.toClockWidgetStyle()
                verticalLayout().apply {
                    gravity = Gravity.CENTER
                    // ANALOG definitions get a 140dp dial above the text clock, and the time text
                    // shrinks to 22sp; DIGITAL uses 44sp.
                    if (definition.kind == WidgetKind.ANALOG) {
                        addView(
                            AnalogClock(context),
                            LinearLayout.LayoutParams(dp(140), dp(140)),
                        )
                    }
                    addView(TextClock(context).apply {
                        textSize = if (definition.kind == WidgetKind.DIGITAL) 44f else 22f
                        setTextColor(palette.text)
                        with(liveClockOverrides(style)) {
                            // A pattern is applied to both the 12-hour and the 24-hour format, so
                            // the device's 24-hour setting cannot swap it out. With no pattern,
                            // TextClock keeps its own formats.
                            timePattern?.let { format12Hour = it; format24Hour = it }
                            timeZone = timeZoneId
                        }
                        gravity = Gravity.CENTER
                    })
                    if (selection.showDate) {
                        addView(TextClock(context).apply {
                            format12Hour = "EEE, MMM d"
                            format24Hour = "EEE, MMM d"
                            // The date line uses the same zone override as the time line so the
                            // two never disagree.
                            timeZone = liveClockOverrides(style).timeZoneId
                            setTextColor(palette.text)
                            gravity = Gravity.CENTER
                        })
                    }
                }
            }
        }
        target.addView(child, match())
    }

    /**
     * Each button carries its string id in its tag, and onSelect receives that tag, not the label.
     */
    private fun choiceGroup(
        ids: List<String>,
        selected: String,
        label: (String) -> String,
        onSelect: (String) -> Unit,
    ): RadioGroup = RadioGroup(this).apply {
        orientation = RadioGroup.VERTICAL
        ids.forEach { id ->
            addView(RadioButton(context).apply {
                // RadioGroup keeps buttons mutually exclusive by view id, so each button needs a
                // unique one.
                setId(View.generateViewId())
                text = label(id)
                tag = id
                // The initial check is applied before the listener is attached, so building the
                // group never calls onSelect.
                isChecked = id == selected
                minHeight = dp(48)
            })
        }
        setOnCheckedChangeListener { group, checked ->
            val checkedButton = group.findViewById<RadioButton>(checked) ?: return@setOnCheckedChangeListener
            checkedButton.tag?.toString()?.let(onSelect)
        }
    }

    private fun <T : Enum<T>> enumGroup(
        values: List<Pair<T, String>>,
        selected: T,
        onSelect: (T) -> Unit,
    ): RadioGroup = RadioGroup(this).apply {
        orientation = RadioGroup.VERTICAL
        values.forEach { (value, label) ->
            addView(RadioButton(context).apply {
                setId(View.generateViewId())
                text = label
                tag = value
                isChecked = value == selected
                minHeight = dp(48)
            })
        }
        // T is erased at runtime, so `as? T` only filters out a missing tag. The cast holds
        // because every button in this group was tagged with a value from the list.
        setOnCheckedChangeListener { group, checked ->
            @Suppress("UNCHECKED_CAST")
            (group.findViewById<RadioButton>(checked)?.tag as? T)?.let(onSelect)
        }
    }

    companion object {
        /**
         * The key under which forDefaults() stores the definition id and from which onCreate reads
         * it.
         */
        const val EXTRA_DEFINITION_ID =
            "dev.norveren.ambientwidgets.extra.DEFINITION_ID"
        /**
         * Private tag that links the locale field built in buildLiveClockEditor to
         * currentSelection().
         */
        private const val LOCALE_FIELD_TAG = "locale-field"
        private const val STATE_FACE = "draft.face"
        private const val STATE_THEME = "draft.theme"
        private const val STATE_CONTENT = "draft.content"
        private const val STATE_SHOW_DATE = "draft.showDate"
        private const val STATE_FORMAT = "draft.format"
        private const val STATE_ZONE_MODE = "draft.zoneMode"
        private const val STATE_ZONE = "draft.zone"
        private const val STATE_LOCALE = "draft.locale"

        /**
         * Targets this class, so editingDefaults stays false and the widget id selects the
         * instance store.
         */
        fun forWidget(context: Context, appWidgetId: Int) =
            Intent(context, WidgetConfigurationActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        /**
         * Targets the defaults-editor subclass, which sets editingDefaults in onCreate.
         */
        fun forDefaults(context: Context, definitionId: String) =
            Intent(context, WidgetDefaultsEditorActivity::class.java)
                .putExtra(EXTRA_DEFINITION_ID, definitionId)
    }
}
