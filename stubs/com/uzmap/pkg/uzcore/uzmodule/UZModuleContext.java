/*
 * Stand-in for the hybrid-app engine's module call context, which is not to be had: one call from
 * the page, with its JSON parameters and the page's callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext {
    private final UZWebView webView;
    private final JSONObject params;
    private Consumer<JSONObject> callback;

    public UZModuleContext(UZWebView webView, JSONObject params, Consumer<JSONObject> callback) {
        this.webView = webView;
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name, String defaultValue) {
        return params.optString(name, defaultValue);
    }

    public int optInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return params.optBoolean(name, defaultValue);
    }

    public Context getContext() {
        return webView.activity;
    }

    public String makeRealPath(String path) {
        return realPath(getContext(), path);
    }

    /** Hands ret to the page's callback; delete: the callback is dropped after this answer. */
    public void success(JSONObject ret, boolean delete) {
        if (callback != null) {
            callback.accept(ret);
        }
        if (delete) {
            callback = null;
        }
    }

    static String realPath(Context context, String path) {
        if (path.startsWith("fs://")) {
            return context.getFilesDir() + "/" + path.substring("fs://".length());
        }
        if (path.startsWith("cache://")) {
            return context.getCacheDir() + "/" + path.substring("cache://".length());
        }
        if (path.startsWith("widget://")) {
            return "file:///android_asset/widget/" + path.substring("widget://".length());
        }
        return path;
    }
}
