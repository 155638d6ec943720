/*
 * JavaScript-facing module that reports whether an accessibility service from this app's own
 * package is enabled. It scans the system's list of enabled services and answers through the
 * caller's callback. It also handles an activity result for request code 0 by reporting status
 * true to a stored callback and then clearing it.
 */
package com.dorrobex.moduleAccessBility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityManager;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ModuleMain extends UZModule {
    private Context cx;
    private static final int REQUEST_CODE = 0;
    private UZModuleContext mJsCallback;
    private String TAG = "zaima";


    public ModuleMain(UZWebView webView) {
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
        cx = context();
        boolean enabled = false;
        AccessibilityManager accessibilityManager = (AccessibilityManager) cx.getSystemService(Context.ACCESSIBILITY_SERVICE); //获取系统无障碍服务管理者
        List<AccessibilityServiceInfo> serviceInfoList = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK); //获取已开启的无障碍服务列表
        for (AccessibilityServiceInfo serviceInfo : serviceInfoList){
            ret.put( "info",serviceInfo.getId());
            // Matching is a substring test of the service id against the package name. The loop
            // keeps going after a match, so "info" ends up holding the id of the last listed
            // service and is absent when the list is empty.
            if (serviceInfo.getId().contains(cx.getPackageName())) enabled =  true;
        }
        ret.put("status", enabled);

        moduleContext.success(ret,true);
    }
}
