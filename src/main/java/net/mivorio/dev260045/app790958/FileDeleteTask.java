package net.mivorio.dev260045.app790958;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onResult(boolean succeeded);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (listener != null) {
            listener.onResult(succeeded);
        }
    }
}
