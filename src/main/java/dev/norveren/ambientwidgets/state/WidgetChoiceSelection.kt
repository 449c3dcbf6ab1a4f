/*
 * Reads and swaps the user-chosen item (face or information content) inside a widget selection;
 * live clocks carry no such choice.
 */
package dev.norveren.ambientwidgets.state

internal object WidgetChoiceSelection {
    fun choiceId(selection: WidgetInstanceSelection): String? = when (selection) {
        is WidgetInstanceSelection.Clock -> selection.faceId
        is WidgetInstanceSelection.Information -> selection.contentId
        is WidgetInstanceSelection.LiveClock -> null
    }

    fun replacingChoice(
        definition: WidgetDefinition,
        selection: WidgetInstanceSelection,
        choiceId: String
    ): WidgetInstanceSelection? {
        val replaced = when (selection) {
            is WidgetInstanceSelection.Clock -> selection.copy(faceId = choiceId)
            is WidgetInstanceSelection.Information -> selection.copy(contentId = choiceId)
            is WidgetInstanceSelection.LiveClock -> return null
        }

        val validated = validate(definition, replaced) ?: return null
        // Refuses the swap when validation hands back a selection whose choice is not the
        // requested id, so a silently substituted choice never counts as success.
        return validated.takeIf { choiceId(it) == choiceId }
    }
}
