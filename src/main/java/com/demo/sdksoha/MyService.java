/*
 * A started service that posts a local notification whenever it is started with a non-zero int
 * extra "style_command". The notification opens MainActivity with the game-push extra set. Binding
 * is not supported, and START_STICKY asks the system to recreate the service after it is killed.
 */
package com.demo.sdksoha;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import vn.shgame.sg220.R;

public class MyService extends Service {
    private NotificationManagerCompat managerCompat;
    @Override
    public void onCreate() {
        super.onCreate();
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Works like MainActivity's version but with an explicit intent to MainActivity, so a tap
     * always opens that screen; CLEAR_TOP and SINGLE_TOP send it to onNewIntent when that screen
     * is already on top.
     */
    private void generateNotification(String title, String content) {
        Intent mIntent = new Intent(this, MainActivity.class);
        mIntent.putExtra("action_notification_game_push", true);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String CHANNEL_ID = getPackageName();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.soha_ic_sohagame)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager) {
                return;
        }
            // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Soha",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Uses the same channel id and notification id 0 as MainActivity, so a notification from
        // either one replaces the other's.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * A sticky restart can deliver a null intent, hence the check; a missing or zero extra posts
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            int styleCommand  = intent.getIntExtra("style_command", 0);
            if (styleCommand != 0){
                generateNotification("hohoohohohooho", "hehehhehehhehehe");
            }
        }
        return START_STICKY;
    }
}
