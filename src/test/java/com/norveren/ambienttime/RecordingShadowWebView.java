/*
 * A Robolectric shadow that appends every evaluated script to a list before delegating to
 * ShadowWebView, so tests can search the whole history.
 */
package com.norveren.ambienttime;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** ShadowWebView keeps only the LAST evaluated script; this keeps them all. Use via @Config(shadows = ...). */
@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    private final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }

    /**
     * Returns the live list, not a copy, in evaluation order; nothing here ever clears it.
     */
    public List<String> getEvaluatedJavascript() {
        return evaluated;
    }
}
