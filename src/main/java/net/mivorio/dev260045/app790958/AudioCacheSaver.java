/*
 * Saves audio cache maps on a background worker thread, one queued request at a time, and reports
 * each outcome through local broadcasts. On Android O and later, onStartCommand puts the service
 * in the foreground with a quiet notification and counts each accepted intent in pendingSaves.
 * onHandleIntent looks up the map named by the filename extra, saves it with a cancelable task,
 * and then lowers the count, removing the notification when the count reaches zero. A CANCEL
 * action cancels the running task and stops the service, and onDestroy cancels any task and leaves
 * the foreground the same way.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * Shared by the channel created in onCreate and the notification built in onStartCommand, so
     * the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while CANCEL handling and
     * onDestroy read it on the main thread.
     */
    private volatile CancelableTask saveTask;
    private boolean foreground;
    /**
     * Intents accepted on Android O and later that onHandleIntent has not yet finished: two queued
     * saves give 2, and the notification stays until the second save drops the count to 0.
     */
    private int pendingSaves;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and earlier versions never enter the
        // foreground either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mgr.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        Intent broadcast;
        // A missing map or an empty filename is reported as ERROR, echoing the request's extras so
        // receivers can match the reply to the request.
        if (cacheMap == null || filename == null || filename.length() <= 0) {
            broadcast = new Intent();
            broadcast.setAction("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null)
                broadcast.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(broadcast);
        } else {
            // Stored before saving so that a CANCEL handled on the main thread can reach the
            // running task.
            saveTask = new AudioSaveTask();
            try {
                cacheMap.save(this, filename, saveTask);
                // A save that returns after cancellation is reported as CANCELLED, not SAVED.
                if (saveTask.isCancelled()) {
                    broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                }
            } catch (IOException ex) {
                // I/O failures during the save are logged and reported as ERROR with the request's
                // extras.
                ex.printStackTrace();
                broadcast = new Intent();
                broadcast.setAction("net.mivorio.dev260045.app790958.AudioCacheSaver.broadcast.ERROR");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcast.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        // Removes the saving notification once the last queued intent is done, whatever its outcome.
        synchronized (this) {
            // Before Android O the count is never raised and just goes negative, while foreground
            // stays false, so nothing is stopped.
            if (--pendingSaves <= 0 && foreground) {
                stopForeground(true);
                foreground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // Synchronized with the decrement in onHandleIntent, since the worker may be
                // finishing an earlier save at this moment.
                synchronized (this) {
                    pendingSaves++;
                    foreground = true;
                    startForeground(notificationId, notification);
                }
            }
            String action = intent.getAction();
            // Handled here on the main thread, because a queued intent would only run after the
            // current save ends. Returning early skips super.onStartCommand, so this intent never
            // reaches onHandleIntent.
            if (action != null && action.equals("net.mivorio.dev260045.app790958.AudioCacheSaver.action.CANCEL")) {
                if (saveTask != null)
                    saveTask.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
