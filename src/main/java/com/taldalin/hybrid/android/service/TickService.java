/*
 * Runs as a foreground service with an ongoing low-importance notification. When created, it
 * records itself in AFApplication.service and sets up the phone-status receivers. onBind returns
 * null, so the service is only started, never bound.
 */
package com.taldalin.hybrid.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.taldalin.hybrid.android.receiver.PhoneStatusReceiver;
import com.taldalin.hybrid.application.AFApplication;

/**
 * 前台背景服务，启动手机状态监听。
 */
public class TickService extends Service {

    private static final String CHANNEL_ID = "tick_service";

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs first in onCreate, so the notification is up before the receiver
        // setup runs.
        startForeground(NOTIFICATION_ID, buildNotification());
        AFApplication.service = this;
        PhoneStatusReceiver.getInstance(this).setupReceivers();
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android O. On older versions the builder's channel
        // id is ignored, and creating an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "后台服务", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("后台服务运行中")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
