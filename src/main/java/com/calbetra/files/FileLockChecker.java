package com.calbetra.files;

import java.io.File;

/**
 * A thread that checks for the 'liveness' of a file lock kept alive by a
 * FileLocker: the lock is alive if the lock file's modification time changes
 * while checking, and dead if it does not change within the allowed number of
 * checks. The listener, if any, is notified when the check starts and when it has finished.
 */

public class FileLockChecker extends Thread {
    /**
     * status: checking.
     */
    public static final int CHECKING = -1;
    /**
     * status: alive.
     */
    public static final int ALIVE = 0;
    /**
     * status: dead because the lock file was not modified in time.
     */
    public static final int DEAD = 1;
    /**
     * status: cancelled.
     */
    public static final int CANCELLED = 2;
    /**
     * the time in ms between two checks of the lock file.
     */
    private static final int POLL_INTERVAL_MS = 1000;

    /**
     * Polls allowed without a change after the first one. With 1000 ms polling, DEAD is set after
     * 21 unchanged polls, about 21 s, which spans two of FileLocker's 10 s heartbeats. The count
     * is never reset.
     */
    private int retriesLeft = 20;


    /**
     * the file that will be locked
     */
    private File lockFile = null;
    private boolean running = true;
    private int status = CHECKING;

    // a listener for events on this lock thread. See FileLockListener
    // interface definition for more
    private FileLockListener listener = null;


    /**
     * Construct a new FileLockChecker and attach it to the listener.
     */
    public FileLockChecker(FileLockListener listener, File lockFile) {
        super("IFFileLockChecker");
        this.lockFile = lockFile;

        this.listener = listener;
        if (listener != null) {
            // Attached in the constructor, before the thread can start, so the listener already
            // holds the checker when onCheckFinished arrives.
            listener.attach(this);
        }

    }

    /**
     * Request that this thread stops. Note that this does not cause an
     * immediate stop, but stops the thread within POLL_INTERVAL_MS
     * milliseconds.
     */
    public synchronized void requestStop() {
        running = false;
    }

    /**
     * The status of this file lock.
     *
     * @return if CHECKING, the lock is still in check mode and a definite status
     *         hasn't been established; if ALIVE, the lock is still being kept alive (ie. the
     *         heartbeat is alive); if DEAD, the lock's heartbeat has not been received recently
     *         enough, and is therefore assumed to be dead; if CANCELLED, the check was stopped,
     *         interrupted or had no lock file.
     */
    public synchronized int getStatus() {
        return status;
    }

    /**
     * Returns true if no stop has been requested for this checker.
     */
    public synchronized boolean isRunning() {
        return running;
    }


    @Override
    public void run() {
        if (listener != null) {
            listener.onCheckStart();
        }
        try {


            if (lockFile != null) {
                // The baseline is read once. Each poll compares against it, not against the
                // previous poll.
                long lastModTime = lockFile.lastModified();
                while (isRunning()) {
                    // Sleeping first gives the locker time to rewrite the file before the first
                    // comparison.
                    sleep(POLL_INTERVAL_MS);
                    // here the status depends on whether the lock
                    // has been modified since the check started or not.
                    long newLastModTime = lockFile.lastModified();
                    // Any difference counts as alive, even a time that moved backwards.
                    if (newLastModTime != lastModTime) {
                        setStatus(ALIVE);
                        break;
                    } else if (retriesLeft == 0) {
                        setStatus(DEAD);
                        break;
                    }
                    retriesLeft--;
                }
                // Checked after the loop, so a stop requested during the final poll turns an ALIVE
                // or DEAD result into CANCELLED.
                if (!isRunning()) {
                    setStatus(CANCELLED);
                }
            } else {
                setStatus(CANCELLED);
            }
        } catch (InterruptedException e) {
            // Interrupting the thread ends the check as CANCELLED.
            setStatus(CANCELLED);
        }
        // notify our listener if setup
        if (listener != null) {
            // Reached on every path once the final status is set, and runs on the checker's own
            // thread.
            listener.onCheckFinished();
        }
    }

    /**
     * Set the status of this checker. Synchronized so that status can be polled
     * safely.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

}
