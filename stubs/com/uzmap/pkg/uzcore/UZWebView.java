/*
 * Stand-in for the hybrid-app engine's web view, which is not to be had: the host makes it on its
 * Activity and loads the modules into it. It hands the result of a screen that a module opened for
 * a result back to that module, as the engine does.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

public class UZWebView extends WebView {
    public final Activity activity;
    private UZModule resultModule;
    private int resultRequestCode;

    public UZWebView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Called by UZModule when it opens a screen for a result. */
    public void waitForResult(UZModule module, int requestCode) {
        resultModule = module;
        resultRequestCode = requestCode;
    }

    /** The user returned from the screen that a module last opened for a result. */
    public void onActivityResult(int resultCode, Intent data) {
        if (resultModule != null) {
            resultModule.onActivityResult(resultRequestCode, resultCode, data);
        }
    }
}
