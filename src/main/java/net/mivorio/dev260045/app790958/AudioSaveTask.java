package net.mivorio.dev260045.app790958;

/**
 * The cancel flag of one cache map save or load, set on the main thread and read by the worker.
 */
public class AudioSaveTask implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
