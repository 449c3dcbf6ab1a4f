/*
 * Exposes native widget state to the web layer. It lists every installed widget instance known to
 * the definition registry, reads and writes a default choice for each definition through the
 * defaults store, and opens the native manager, defaults or per-widget configuration screens.
 * Reads go straight to the registry and store singletons on each call, so results reflect whatever
 * they hold at that moment.
 */
package com.norveren.ambienttime;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import dev.norveren.ambientwidgets.state.WidgetChoiceSelection;
import dev.norveren.ambientwidgets.state.WidgetDefaultsStore;
import dev.norveren.ambientwidgets.state.WidgetDefinition;
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry;
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection;

/**
 * The web layer reaches these methods through the plugin name given here.
 */
@CapacitorPlugin(name = "WidgetManager")
public final class WidgetManagerPlugin extends Plugin {
    /**
     * These activities are started by class name through openActivity, so a name with no matching
     * declared activity makes startActivity throw at run time.
     */
    private static final String MANAGER_ACTIVITY =
            "dev.norveren.ambientwidgets.configuration.WidgetManagerActivity";
    private static final String CONFIGURATION_ACTIVITY =
            "dev.norveren.ambientwidgets.configuration.WidgetConfigurationActivity";
    private static final String DEFAULTS_ACTIVITY =
            "dev.norveren.ambientwidgets.configuration.WidgetDefaultsActivity";

    @PluginMethod
    public void getInstalledWidgets(final PluginCall call) {
        final JSArray widgets = new JSArray();
        // Counts every instance across all definitions, so it always equals the length of widgets.
        int count = 0;
        for (final WidgetDefinition definition : WidgetDefinitionRegistry.INSTANCE.getAll()) {
            // 1-based position of the widget among installed instances of this definition
            int index = 0;
            // index restarts for each definition, so two installed instances of one definition get
            // labels ending in 1 and 2.
            for (final int appWidgetId : WidgetDefinitionRegistry.INSTANCE.installedIds(
                    getContext(),
                    definition
            )) {
                final JSObject widget = new JSObject();
                widget.put("appWidgetId", appWidgetId);
                widget.put("definitionId", definition.getId());
                widget.put("kind", definition.getKind().name().toLowerCase());
                index += 1;
                widget.put("label", friendlyLabel(definition, index));
                widgets.put(widget);
                count += 1;
            }
        }
        final JSObject result = new JSObject();
        // This method never reports false.
        result.put("available", true);
        result.put("count", count);
        result.put("widgets", widgets);
        call.resolve(result);
    }

    @PluginMethod
    public void getDefaults(final PluginCall call) {
        final JSArray defaults = new JSArray();
        for (final WidgetDefinition definition : WidgetDefinitionRegistry.INSTANCE.getAll()) {
            final WidgetInstanceSelection selection = WidgetDefaultsStore.INSTANCE.load(
                    getContext(),
                    definition
            );
            final String choiceId = WidgetChoiceSelection.INSTANCE.choiceId(selection);
            // Definitions whose stored selection yields no choice id are left out, so defaults can
            // be shorter than the registry.
            if (choiceId == null) {
                continue;
            }
            final JSObject value = new JSObject();
            value.put("definitionId", definition.getId());
            value.put("choiceId", choiceId);
            defaults.put(value);
        }
        final JSObject result = new JSObject();
        result.put("defaults", defaults);
        call.resolve(result);
    }

    @PluginMethod
    public void setDefaultChoice(final PluginCall call) {
        final String definitionId = call.getString("definitionId");
        final String choiceId = call.getString("choiceId");
        final WidgetDefinition definition = WidgetDefinitionRegistry.INSTANCE.byId(definitionId);
        // An unknown definition id and a missing choiceId both get the same rejection.
        if (definition == null || choiceId == null) {
            call.reject("That widget choice is not available.");
            return;
        }
        final WidgetInstanceSelection current = WidgetDefaultsStore.INSTANCE.load(
                getContext(),
                definition
        );
        final WidgetInstanceSelection updated =
                WidgetChoiceSelection.INSTANCE.replacingChoice(definition, current, choiceId);
        // If replacingChoice returns null, short-circuiting skips save. A save that returns false
        // is rejected in the same way, so nothing is reported as stored unless save succeeded.
        if (updated == null || !WidgetDefaultsStore.INSTANCE.save(
                getContext(),
                definition,
                updated
        )) {
            call.reject("That widget choice is not available for this size.");
            return;
        }
        final JSObject result = new JSObject();
        result.put("definitionId", definition.getId());
        // The choice id is read back from the updated selection rather than taken from the
        // request.
        result.put("choiceId", WidgetChoiceSelection.INSTANCE.choiceId(updated));
        call.resolve(result);
    }

    @PluginMethod
    public void openInstalledWidgets(final PluginCall call) {
        openActivity(MANAGER_ACTIVITY, null);
        call.resolve();
    }

    @PluginMethod
    public void openDefaults(final PluginCall call) {
        openActivity(DEFAULTS_ACTIVITY, null);
        call.resolve();
    }

    @PluginMethod
    public void openWidget(final PluginCall call) {
        final Integer appWidgetId = call.getInt("appWidgetId");
        // Rejects a missing or non-integer appWidgetId, and also an id that no registered
        // definition claims any more.
        if (
                appWidgetId == null
                        || WidgetDefinitionRegistry.INSTANCE.forWidgetId(
                                getContext(),
                                appWidgetId
                        ) == null
        ) {
            call.reject("That Ambient Time widget is no longer installed.");
            return;
        }
        final Intent intent = new Intent();
        // The configuration activity needs this extra to know which widget instance to edit.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openActivity(CONFIGURATION_ACTIVITY, intent);
        call.resolve();
    }

    private void openActivity(final String className, final Intent source) {
        // When the caller passes an intent it is reused, so extras such as the widget id reach the
        // started activity.
        final Intent intent = source == null ? new Intent() : source;
        intent.setClassName(getContext(), className);
        // Android needs this flag to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private String friendlyLabel(final WidgetDefinition definition, final int index) {
        // The replacements run in order. For example, an id of "compact-utility" becomes "compact
        // Information" and then "Small Information". With no flags and index 1 the label is "Small
        // Information 1".
        String label = definition.getId()
                .replace("-utility", " Information")
                .replace("extra-large", "Extra Large")
                .replace("compact", "Small")
                .replace("standard", "Medium")
                .replace("showcase", "Large");
        // Each supported feature appends " Clock" on its own.
        if (definition.getSupportsFace()) {
            label = label + " Clock";
        }
        if (definition.getSupportsLiveClockControls()) {
            label = label + " Clock";
        }
        // Only the first character is uppercased. The index follows after a single space.
        return label.substring(0, 1).toUpperCase() + label.substring(1)
                + " " + index;
    }
}
