/*
 * BroadcastReceiver that relays server state through broadcasts. The static serverStart,
 * serverError and serverStop helpers send an intent carrying ACTION, a command code and an
 * optional message. Once register has attached an instance to an activity, onReceive turns each
 * code into a ModuleHttpServer.noticeState call. An instance also starts and stops CoreService
 * through the activity it was built with, and register and unRegister must be called in pairs on
 * that activity.
 */
package com.dorrobex.moduleHttpServer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class ServerManager extends BroadcastReceiver {
    private static final String ACTION = "com.dorrobex.moduleHttpServer.receiver";

    private static final String CMD_KEY = "CMD_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";

    /**
     * Distinct command codes. 0 is the default read back when the extra is missing; it matches no
     * case and is ignored.
     */
    private static final int CMD_VALUE_START = 1;
    private static final int CMD_VALUE_ERROR = 2;
    private static final int CMD_VALUE_STOP = 4;

    private MainActivity mActivity;
    private Intent mService;
    public static String LOG_TAG = "netServer manager";
    // 服务器开启
    public static void serverStart(Context context, String ip) {
        Log.d(LOG_TAG, "serverStart");
        sendBroadcast(context, CMD_VALUE_START, ip);
    }
    // 服务器错误
    public static void serverError(Context context, String message) {
        Log.d(LOG_TAG, "serverError");
        sendBroadcast(context, CMD_VALUE_ERROR, message);
    }
    // 服务器关闭
    public static void serverStop(Context context) {
        Log.d(LOG_TAG, "serverStop");
        sendBroadcast(context, CMD_VALUE_STOP);
    }

    private static void sendBroadcast(Context context, int cmd) {
        Log.d(LOG_TAG, "sendBroadcast");
        // The message extra is then null.
        sendBroadcast(context, cmd, null);
    }

    private static void sendBroadcast(Context context, int cmd, String message) {
        Log.d(LOG_TAG, "sendBroadcast2");
        Intent intent = new Intent(ACTION);
        intent.putExtra(CMD_KEY, cmd);
        intent.putExtra(MESSAGE_KEY, message);
        context.sendBroadcast(intent);
    }

    public ServerManager(MainActivity activity) {
        Log.d(LOG_TAG, "ServerManager");
        mActivity = activity;
        // The intent is built once and reused for both start and stop, so both address the same
        // service.
        mService = new Intent(mActivity, CoreService.class);
    }

    public void register() {
        Log.d(LOG_TAG, "register");
        IntentFilter filter = new IntentFilter(ACTION);
        mActivity.registerReceiver(this, filter);
    }

    public void startService() {
        Log.d(LOG_TAG, "startService");
        mActivity.startService(mService);
    }

    public void stopService() {
        Log.d(LOG_TAG, "stopService");
        mActivity.stopService(mService);
    }

    public void unRegister() {
        Log.d(LOG_TAG, "unRegister");
        mActivity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "onReceive"+action);
        // Broadcasts with any other action are ignored.
        if (ACTION.equals(action)) {
            int cmd = intent.getIntExtra(CMD_KEY, 0);
            switch (cmd) {
                case CMD_VALUE_START: {
                    String message = intent.getStringExtra(MESSAGE_KEY);
                    // Start and error forward the message text; for example, serverError(ctx,
                    // "bind failed") reaches noticeState as code 400 with that text.
                    ModuleHttpServer.noticeState(200,message);
                    break;
                }
                case CMD_VALUE_ERROR: {
                    String message = intent.getStringExtra(MESSAGE_KEY);
                    ModuleHttpServer.noticeState(400,message);
                    break;
                }
                case CMD_VALUE_STOP: {
                    // Stop sends the fixed message "stop" with code 201, the same as CoreService's
                    // onStopped.
                    ModuleHttpServer.noticeState(201,"stop");
                }
                default:
                    break;
            }
        }
    }
}
