package com.brilaRia.mohamedhamaki;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app file, and answers
 * with SAVED, or ERROR when there is no such map or the write fails. Started with
 * startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the foreground helpers show on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /** Answers a request with a local broadcast of action that carries the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // With this category the broadcast matches only filters that list CATEGORY_DEFAULT, as the
        // activity's filter does.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied into the reply.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started with startForegroundService has to call startForeground within a few
        // seconds, so this comes first.
        startForeground(2, notification(this));
        String filename = intent.getStringExtra("com.brilaRia.mohamedhamaki.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "SAVED";
        try {
            // A null map means nothing is registered under filename, and a null filename ends up
            // here too.
            if (map == null) result = "ERROR";
            else map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        reply(this, "com.brilaRia.mohamedhamaki.AudioCacheSaver.broadcast." + result, intent);
        // Runs after the reply on every outcome and removes the notification.
        stopForeground(true);
    }
}
