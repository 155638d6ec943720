/*
 * Android service that runs an AndServer HTTP server configured from static fields of
 * ModuleHttpServer (port, root path and site type). initServer builds the server, startServer
 * starts it if it is not running, and onDestroy shuts it down through stopServer. The listener
 * mirrors each transition into isrun and forwards a code to ModuleHttpServer.noticeState: 200 for
 * started, 201 for stopped, 400 for error. mServer and isrun are static, so the module reads state
 * without binding.
 */
package com.dorrobex.moduleHttpServer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.yanzhenjie.andserver.website.FileBrowser;
import com.yanzhenjie.andserver.website.StorageWebsite;

import java.util.concurrent.TimeUnit;

public class CoreService extends Service {
    public static Server mServer;
    public static String LOG_TAG = "netServer core";
    public static boolean isrun = false;
    @Override
    public void onCreate(){
        Log.d(LOG_TAG, "onCreate");
        initServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 上次启动出错(比如端口被占用)后服务还在，onCreate不会再走：按这次传入的配置重建
        if (mServer == null) initServer();
        startServer();
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        stopServer();
    }

    //---------------------------------

    public void initServer(){
        Log.d(LOG_TAG, "starServer");
        // 进程被杀后系统重启服务时，外部传入的配置已经没有了：不建服务器，停止服务
        if (ModuleHttpServer.apiTypes == null) {
            stopSelf();
            return;
        }
        // Both values are parsed as integers, so a non-numeric types or port string throws
        // NumberFormatException here. For example, types "1" gives the file browser, and any other
        // number gives the static website.
        int apiTypesInt = Integer.parseInt(ModuleHttpServer.apiTypes);
        int apiPortInt = Integer.parseInt(ModuleHttpServer.apiPort);
        if (apiTypesInt==1) {
            Log.d(LOG_TAG, "文件管理器");
            mServer = AndServer.serverBuilder()
                    .inetAddress(null) // Allow access from other clients.
                    .port(apiPortInt)
                    .timeout(10, TimeUnit.SECONDS)
                    .website(new FileBrowser(ModuleHttpServer.apiPath))
                    .listener(mListener)
                    .build();
        }else{
            Log.d(LOG_TAG, "静态网站");
            mServer =  AndServer.serverBuilder()
                    .inetAddress(null) // Allow access from other clients.
                    .port(apiPortInt)
                    .timeout(10, TimeUnit.SECONDS)
                    .website(new StorageWebsite(ModuleHttpServer.apiPath))
                    .listener(mListener)
                    .build();
        }

    }

    public void startServer(){
        if (mServer != null) {
            if (!mServer.isRunning()) {
                mServer.startup();
            }
        }
    }
    public void stopServer(){
        if (mServer != null) {
            if (mServer.isRunning()) {
                mServer.shutdown();
            }
        }
    }

    private Server.ServerListener mListener = new Server.ServerListener() {
        @Override
        public void onStarted() {
            Log.d(LOG_TAG, "mListener onStarted");
            isrun = true;
            ModuleHttpServer.noticeState(200,"http://127.0.0.1:"+ModuleHttpServer.apiPort);
        }

        @Override
        public void onStopped() {
            Log.d(LOG_TAG, "mListener onStopped");
            isrun = false;
            ModuleHttpServer.noticeState(201,"stop");
        }

        @Override
        public void onError(Exception e) {
            Log.d(LOG_TAG, "mListener onError");
            isrun = false;
            mServer = null;
            ModuleHttpServer.noticeState(400,e.getMessage());
        }
    };

    //---------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "onBind");
        // Binding is not supported; callers control the service only through start and stop.
        return null;
    }
}
