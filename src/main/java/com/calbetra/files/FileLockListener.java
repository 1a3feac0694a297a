package com.calbetra.files;

/**
 * Receives events from a {@link FileLockChecker}.
 */
public interface FileLockListener {
    /**
     * Counterpart of onCheckFinished, for the start of a check.
     */
    void onCheckStart();

    /**
     * Called when a checker is created with this listener.
     */
    void attach(FileLockChecker checker);

    /**
     * Called when the checker has established a final status.
     */
    void onCheckFinished();
}
