package net.mivorio.dev260045.app790958;

/**
 * A cancel flag that long work polls. cancel() may be called from another thread.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
