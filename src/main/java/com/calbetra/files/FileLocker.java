package com.calbetra.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Thread that keeps a lock file alive by rewriting it with the current user
 * name at a regular heartbeat interval.
 *
 * @see com.calbetra.files.FileLockChecker
 */

public class FileLocker extends Thread {
    // 10 secs
    private static final long HEARTBEAT_MS = 10000;

    /**
     * the file that will be locked
     */
    private File lockFile;
    private boolean running = true;


    /**
     * Construct a new FileLocker for the given lock file, running at maximum
     * priority.
     */
    public FileLocker(File lockFile) {
        super("IFFileLocker");
        // Maximum priority helps the 10 s rewrite stay regular, well inside the roughly 21 s that
        // FileLockChecker allows without a change.
        this.setPriority(Thread.MAX_PRIORITY);
        this.lockFile = lockFile;
    }

    /**
     * Request that this thread stops. Note that this not guarantees an
     * immediate stop, but stops the thread within HEARTBEAT_MS
     * milliseconds.
     */
    public synchronized void requestStop() {
        running = false;
    }

    /**
     * Returns true if this locker have not yet been stopped
     */
    public synchronized boolean isRunning() {
        return running;
    }


    @Override
    public void run() {
        try {
            while (isRunning()) {
                try {
                    // Rewriting the file updates its modification time, which is what
                    // FileLockChecker watches. The content is only the user name.
                    PrintStream ps = new PrintStream(new FileOutputStream(lockFile));
                    ps.print(System.getProperty("user.name"));
                    ps.flush();
                    ps.close();
                } catch (Exception e) {
                    // ignore
                }
                // The file is written before the first sleep, so the lock shows at once. A failed
                // write is retried only after this sleep.
                sleep(HEARTBEAT_MS);
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
