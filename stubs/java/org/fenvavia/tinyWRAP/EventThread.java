/* Stand-in for the native SIP/media engine binding (org.fenvavia.tinyWRAP, served by no registry): the stack's one event thread; tasks run in the order they were posted, each not before its delay. */
package org.fenvavia.tinyWRAP;

import android.util.Log;

import java.util.ArrayDeque;

final class EventThread extends Thread {
	private static final String TAG = EventThread.class.getCanonicalName();

	private static EventThread sInstance;

	private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
	private final ArrayDeque<Long> mDueTimes = new ArrayDeque<>();
	private long mLastDue;
	private boolean mBusy;
	private Throwable mFailure;

	private EventThread() {
		super("tinyWRAP-events");
		setDaemon(true);
	}

	private static synchronized EventThread get() {
		if (sInstance == null) {
			sInstance = new EventThread();
			sInstance.start();
		}
		return sInstance;
	}

	/** Runs the task on the event thread, after the tasks posted before it and not before delayMs. */
	static void post(long delayMs, Runnable task) {
		final EventThread thread = get();
		synchronized (thread) {
			thread.mLastDue = Math.max(System.currentTimeMillis() + delayMs, thread.mLastDue);
			thread.mDueTimes.add(thread.mLastDue);
			thread.mTasks.add(task);
			thread.notifyAll();
		}
	}

	/** Waits until every posted task has run; rethrows the first failure of a callback since the last wait. */
	static boolean waitIdle(long timeoutMs) {
		final EventThread thread = get();
		final long end = System.currentTimeMillis() + timeoutMs;
		synchronized (thread) {
			long left;
			while ((!thread.mTasks.isEmpty() || thread.mBusy) && (left = end - System.currentTimeMillis()) > 0) {
				try {
					thread.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			final Throwable failure = thread.mFailure;
			thread.mFailure = null;
			if (failure != null) {
				throw new IllegalStateException("an event callback failed", failure);
			}
			return thread.mTasks.isEmpty() && !thread.mBusy;
		}
	}

	@Override
	public void run() {
		for (;;) {
			final Runnable task;
			synchronized (this) {
				try {
					for (;;) {
						if (mTasks.isEmpty()) {
							wait();
							continue;
						}
						final long wait = mDueTimes.peek() - System.currentTimeMillis();
						if (wait <= 0) {
							break;
						}
						wait(wait);
					}
				} catch (InterruptedException e) {
					return;
				}
				mDueTimes.poll();
				task = mTasks.poll();
				mBusy = true;
			}
			try {
				task.run();
			} catch (Throwable t) {
				Log.e(TAG, "event callback failed", t);
				synchronized (this) {
					if (mFailure == null) {
						mFailure = t;
					}
				}
			}
			synchronized (this) {
				mBusy = false;
				notifyAll();
			}
		}
	}
}
