/*
 * Checks that FileLockChecker tells a lock file kept alive by a running FileLocker apart from one
 * whose locker has stopped. Each checker runs in its own thread and reports to a Listener. A
 * CountDownLatch lets the test wait for the result, and the fields written on the checker's thread
 * are read only after await returns. A locker is stopped with requestStop and then interrupt.
 */
package com.calbetra.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLockTest {

	@TempDir
	Path dir;

	/** Counts the checks that finish, and whether each was told of its start first. */
	private static class Listener implements FileLockListener {
		/**
		 * Released once in onCheckFinished; await also makes the fields set by the checker thread
		 * visible to the test.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		FileLockChecker checker;
		boolean started;
		boolean startedFirst;

		@Override
		public void onCheckStart() {
			started = true;
		}

		@Override
		public void attach(FileLockChecker checker) {
			this.checker = checker;
		}

		@Override
		public void onCheckFinished() {
			// Records whether onCheckStart came before the finish.
			startedFirst = started;
			finished.countDown();
		}
	}

	@Test
	void livingLockIsAliveAndStoppedOneDead() throws Exception {
		File alive = dir.resolve("alive.lock").toFile();
		Listener aliveListener = new Listener();
		// The checker is started before the locker, so the file may not exist yet when the check
		// begins.
		new FileLockChecker(aliveListener, alive).start();
		FileLocker locker = new FileLocker(alive);
		locker.start();

		File stopped = dir.resolve("stopped.lock").toFile();
		FileLocker stoppedLocker = new FileLocker(stopped);
		stoppedLocker.start();
		// The file must exist before the locker is stopped; otherwise the dead checker would find
		// no lock at all.
		while (!stopped.exists()) {
			Thread.sleep(50);
		}
		stoppedLocker.requestStop();
		// interrupt wakes the locker if it is waiting, and join makes sure no more updates follow.
		stoppedLocker.interrupt();
		stoppedLocker.join();
		Listener deadListener = new Listener();
		new FileLockChecker(deadListener, stopped).start();

		// The long timeouts leave room for the checker's own wait before it decides.
		assertTrue(aliveListener.finished.await(25, TimeUnit.SECONDS));
		assertEquals(FileLockChecker.ALIVE, aliveListener.checker.getStatus());
		assertTrue(aliveListener.startedFirst);
		locker.requestStop();
		locker.interrupt();

		assertTrue(deadListener.finished.await(40, TimeUnit.SECONDS));
		assertEquals(FileLockChecker.DEAD, deadListener.checker.getStatus());
	}
}
