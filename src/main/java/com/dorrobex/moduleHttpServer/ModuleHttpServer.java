/*
 * Module that lets JavaScript start, stop and query the HTTP server run by CoreService.
 * startServer copies the caller's port, path and type into static fields that CoreService reads in
 * initServer, keeps the caller's context as mJsCallback, and starts the service. noticeState later
 * pushes each server event to that same callback, keeping it open. It also records the code in
 * stateCode, so a second start is refused while the code is 200.
 */
package com.dorrobex.moduleHttpServer;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleHttpServer extends UZModule {
    private final int REQUEST_CODE = 0;
    public static String LOG_TAG = "netServer http";
    public static UZModuleContext mJsCallback;
    /**
     * Static, so it is shared by all instances of this module in the process.
     */
    static int stateCode = 0;//200 开 201 关 400 错误
    Context appContext;
    Intent serIntent;
    //外部传入变量
    public static String apiPort;
    public static String apiPath;
    public static String apiTypes;

    public ModuleHttpServer(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_startServer(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            if(stateCode == 200){
                ret.put("status", "false");
                ret.put("msg", "服务已开启");
                moduleContext.success(ret, true);
                return;
            }else{
                appContext = moduleContext.getContext().getApplicationContext();
                apiPort = moduleContext.optString("port", "8080");
                String pathOld = moduleContext.optString("path", "fs://");
                apiTypes = moduleContext.optString("types", "1");
                apiPath = moduleContext.makeRealPath(pathOld);
                mJsCallback = moduleContext;
                // 启动 service
                serIntent = new Intent(appContext, CoreService.class);
                appContext.startService(serIntent);
                ret.put("status", "true");
                ret.put("port", apiPort);
                ret.put("types", apiTypes);
                ret.put("path", apiPath);
                ret.put("ip", "http:/" + NetUtils.getLocalIPAddress() + ":" + apiPort);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // The immediate reply also goes through the stored callback without deleting it, so the
        // same context can still receive noticeState events.
        mJsCallback.success(ret, false);
    }


    public void jsmethod_stopServer(UZModuleContext moduleContext) {//关闭服务
        if (serIntent == null) {// 本模块还没有开启过服务(比如由另一个页面开启)
            appContext = moduleContext.getContext().getApplicationContext();
            serIntent = new Intent(appContext, CoreService.class);
        }
        appContext.stopService(serIntent);
    }
    public void jsmethod_getRunState(UZModuleContext moduleContext) {//获取运行状态
        // Reads the listener-maintained flag from CoreService and reports it as the string "true"
        // or "false".
        boolean state = CoreService.isrun;
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", "true");
            ret.put("state", String.valueOf(state));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }


    public static void noticeState(int code,String msg) {
        JSONObject ret = new JSONObject();
        stateCode = code;
        try {
            ret.put("status", "true");
            ret.put("code", code);
            ret.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Relies on startServer having stored a callback first.
        mJsCallback.success(ret, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override
    protected void onClean() {
        // Stops the service only while the last reported state is "started" and this instance
        // built the intent.
        if (stateCode == 200 && serIntent != null){// 只关闭本模块开启的服务
            appContext.stopService(serIntent);
        }
    }
}
