/*
 * Stand-in for the hybrid-app engine's module base class, which is not to be had: a module lives
 * in one UZWebView, whose Activity it works in.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity context() {
        return webView.activity;
    }

    public String makeRealPath(String path) {
        return UZModuleContext.realPath(context(), path);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        webView.waitForResult(this, requestCode);
        context().startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The engine closes the page. */
    protected void onClean() {
    }
}
