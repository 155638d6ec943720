/*
 * Foreground service that keeps a persistent low-priority notification up while overlay windows
 * exist; tapping it relaunches the app. FloatWebView starts it for the first window and stops it
 * after the last one is removed. It also copies orientation changes into FloatWebView.isPortrait,
 * which side-snapping relies on.
 */
package com.dorrobex.modulefloatwebview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class FloatWebViewService extends Service {

    // notification config
    private static final String NOTIFICATION_CHANNEL_ID = "FloatWebViewService";// 8.0 以上的渠道ID
    /**
     * Used for startForeground, which needs a nonzero id.
     */
    public static final int MANAGER_NOTIFICATION_ID = 0x1001; // startForeground()的通知ID


    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        addForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation values other than portrait and landscape leave the flag unchanged.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                FloatWebView.isPortrait = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                FloatWebView.isPortrait = false;
                break;
        }
    }

    /**
     * The channel has to exist before the notification is posted on Android 8.0 and above.
     */
    private void addForegroundNotification() {
        createNotificationChannel();
        int smallIcon = R.drawable.favicon;
        Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.favicon)).getBitmap();
        String title = "悬浮窗";
        String messages = "开启通知栏以确保悬浮窗在内存不足时不被系统关闭";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(smallIcon)  //状态栏小图标
                .setLargeIcon(largeIcon)// 大图标
                .setContentTitle(title)
                .setContentText(messages)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_LOW)// 低优先级
                .setAutoCancel(false);//点击以后不自动移除

        Intent intent = getStartAppIntent(getApplicationContext());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Turns the service into a foreground service, which lowers the chance of the process
        // being killed while windows float.
        startForeground(MANAGER_NOTIFICATION_ID, builder.build());
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older platforms the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "悬浮窗服务",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("悬浮窗前台服务程序通道");
            notificationChannel.setShowBadge(false);

            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Returns the app's launcher intent, or null if the package has none. The flags bring an
     * existing task to the front instead of stacking a new copy.
     */
    private Intent getStartAppIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent baseIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (baseIntent != null) {
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        return baseIntent;
    }
}
