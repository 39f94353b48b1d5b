package net.mivorio.dev260045.app790958;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed with its URL. The callback hears the tags, or
 * null when there are none or the file cannot be read, unless the task was cancelled.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final LoadCallback callback;

    StreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onLoaded(info);
    }
}
