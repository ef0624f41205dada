/*
 * Runs as background work and posts one notification announcing that a game is starting; tapping
 * the notification opens OpenGamesActivity. doWork builds the tap intent first. It then takes one
 * of two paths by platform level. From Android O up, it registers the notification channel and
 * posts through the channel-aware builder. Below O, it uses the channel-less builder with the
 * default sound, vibration and lights, then reports success.
 */
package com.landelia.elvintochess;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.core.app.NotificationCompat;

public class ChessWorker extends Worker {
    /**
     * Incremented once per doWork call but used as the id only on the pre-O path. A worker created
     * fresh starts it at 0, so its first run posts id 1.
     */
    public int notificationId = 0;
    public final Context context;

    public ChessWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context=context;

    }

    @Override
    public final void onStopped() {

    }


    @Override
    public final ListenableWorker.Result doWork() {
        NotificationManager manager;

        Intent notificationIntent = new Intent(context, OpenGamesActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every run reuse one PendingIntent and
        // refresh it rather than create another.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

            notificationId++;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "chess";
                // Creating a channel whose id already exists does not add a second one, so
                // repeating this on each run still leaves one channel.
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "chess",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Игра началась!");
                NotificationManager notificationManager =
                        context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                builder.setSmallIcon(R.drawable.logo);
                builder.setContentTitle("Большая игра начинается!");
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(false);
                // This path posts with the fixed id 0, so each run replaces the notification from
                // the previous run instead of stacking beside it.
                notificationManager.notify(0, builder.build());

            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setAutoCancel(true);
                // DEFAULT_ALL includes the lights, so this also sets FLAG_SHOW_LIGHTS.
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.logo);
                builder.setContentTitle("Большая игра начинается!");

                builder.setContentIntent(contentIntent);

                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notificationId, builder.build());

            }

        return ListenableWorker.Result.success();
    }

}
