package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the audio cache map named by FILENAME, registers it with AudioCacheService.putCacheMap and
 * answers with a local broadcast LOADED, FILE_NOT_FOUND, CANCELLED or ERROR that carries the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private CancelableTask loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is torn down ends as CANCELLED.
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            loadTask = new AudioSaveTask();
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename, loadTask);
                if (loadTask.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // The service looks the loaded map up by name when LOADED arrives.
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent("net.mivorio.dev260045.app790958.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
