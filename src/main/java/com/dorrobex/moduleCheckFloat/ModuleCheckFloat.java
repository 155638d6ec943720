/*
 * Module that exposes the overlay ("draw over other apps") permission to JavaScript: two methods
 * report it, and two open the system overlay-permission screen. Opening the screen stores the
 * caller's context in mJsCallback. When that screen returns under request code 0, onActivityResult
 * answers the stored context with status true, whatever the user chose, and then clears it.
 */
package com.dorrobex.moduleCheckFloat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleCheckFloat extends UZModule {
    private UZModuleContext mJsCallback;
    private UZModuleContext createContext;

    private static final String TAG = "Test111";
    private static final int REQUEST_CODE = 0;


    public ModuleCheckFloat(UZWebView webView) {
        super(webView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                mJsCallback.success(ret, true);
                mJsCallback = null;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    //功能检查
    public void jsmethod_check(UZModuleContext moduleContext) throws JSONException {
        JSONObject ret = new JSONObject();
        //是否开启悬浮窗

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context())) {
                ret.put("status", false);
            } else {
                ret.put("status", true);
            }

        } else {
            ret.put("status", false);
        }
        moduleContext.success(ret, true);
    }

    //获取权限
    public void jsmethod_checkFloadPermission(UZModuleContext moduleContext) throws JSONException {
        JSONObject ret = new JSONObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context())) {
                ret.put("status", true);
                ret.put("permission", false);
            } else {
                ret.put("status", true);
                ret.put("permission", true);
            }
        } else {
            ret.put("status", false);
            ret.put("permission", false);
        }
        moduleContext.success(ret, true);
    }

    //调转权限弹窗
    public void jsmethod_openFloadSetting(UZModuleContext moduleContext) throws JSONException {
        // Overwritten on each call, so if two opens overlap, only the latest caller gets the
        // result.
        mJsCallback = moduleContext;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package: URI points the settings screen at this app's own entry.
        intent.setData(Uri.parse("package:" + context().getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }
    //调转权限弹窗
    public void jsmethod_openset(UZModuleContext moduleContext) throws JSONException {
        mJsCallback = moduleContext;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context().getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }
}
