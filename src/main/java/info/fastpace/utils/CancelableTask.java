package info.fastpace.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task that runs once, can be canceled, and notifies its observers (with itself as argument)
 * exactly once when it is done: successfully, failed or canceled.
 * <p>
 * With autoComplete (the default) the task is done when runImpl returns or throws. Otherwise
 * runImpl only starts the work, which ends later with {@link #markSuccess()} or
 * {@link #markFailure(Exception)}.
 */
public abstract class CancelableTask extends Observable<CancelableTask> implements Runnable {

	/**
	 * Percent done, 0..100.
	 */
	protected final AtomicInteger progress = new AtomicInteger();

	private final Object stateLock = new Object();
	private final boolean autoComplete;
	private boolean entered;
	private boolean implReturned;
	private volatile boolean started;
	private volatile boolean done;
	private volatile boolean canceled;
	private volatile Exception error;
	/**
	 * The sub-task running through runNow; canceled together with this task.
	 */
	private volatile CancelableTask currentChild;

	public CancelableTask() {
		this(true);
	}

	public CancelableTask(boolean autoComplete) {
		this.autoComplete = autoComplete;
	}

	protected abstract void runImpl() throws Exception;

	/**
	 * Called once by cancel(), on the canceling thread, to abort blocking work.
	 */
	protected void cancelImpl() {
	}

	/**
	 * Runs the task in the calling thread. A task canceled before it runs skips runImpl. Never
	 * throws: a failure is kept in getError().
	 */
	@Override
	public void run() {
		execute();
	}

	/**
	 * Like run(), then throws the exception the task failed with.
	 */
	public void runUnsafe() throws Exception {
		Exception failure = execute();
		if (failure != null) throw failure;
	}

	private Exception execute() {
		synchronized (stateLock) {
			if (entered || done) return null;
			entered = true;
			started = !canceled;
		}
		Exception failure = null;
		if (started) {
			try {
				runImpl();
			} catch (Exception e) {
				failure = e;
			} catch (Throwable t) {
				failure = new Exception(t);
			}
		}
		boolean complete;
		synchronized (stateLock) {
			implReturned = true;
			complete = failure != null || autoComplete || canceled;
		}
		if (complete) finish(failure);
		return failure;
	}

	/**
	 * Runs a sub-task synchronously in the current thread as part of this task. Canceling this
	 * task cancels the sub-task, and the sub-task's notifications are passed on to this task's
	 * observers. Throws the sub-task's exception, or CancellationException if it was canceled.
	 * A sub-task that is still running when its run() returns ends on its own later.
	 */
	protected void runNow(final CancelableTask child) throws Exception {
		Observer<CancelableTask> forward = new Observer<CancelableTask>() {
			@Override
			public void update(CancelableTask arg) {
				if (child.isDone()) {
					child.removeObserver(this);
					if (currentChild == child) currentChild = null;
				}
				if (!isDone()) notifyObservers(CancelableTask.this);
			}
		};
		child.addObserver(forward);
		currentChild = child;
		if (isCanceled()) child.cancel();
		child.run();
		if (!child.isDone()) return;
		child.removeObserver(forward);
		if (currentChild == child) currentChild = null;
		if (child.getError() != null) throw child.getError();
		if (child.isCanceled()) throw new CancellationException("Canceled: " + child);
	}

	/**
	 * Cancels the task unless it is already done. A task whose work is already under way ends
	 * when runImpl returns.
	 */
	public void cancel() {
		boolean completeNow;
		synchronized (stateLock) {
			if (done || canceled) return;
			canceled = true;
			completeNow = implReturned && !autoComplete;
		}
		try {
			cancelImpl();
		} catch (RuntimeException e) {
			Config.getLog().w("Cancel failed: " + this, e);
		}
		CancelableTask child = currentChild;
		if (child != null) child.cancel();
		if (completeNow) finish(null);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * True once runImpl was called.
	 */
	public boolean isStarted() {
		return started;
	}

	public boolean isSuccessful() {
		return done && !canceled && error == null;
	}

	public Exception getError() {
		return error;
	}

	public int getProgress() {
		return progress.get();
	}

	/**
	 * Ends the task; canceled if it was canceled. Later marks and cancels have no effect.
	 */
	protected void markSuccess() {
		finish(null);
	}

	protected void markFailure(Exception e) {
		finish(e == null ? new Exception("Failed: " + this) : e);
	}

	private void finish(Exception e) {
		synchronized (stateLock) {
			if (done) return;
			error = e;
			done = true;
		}
		notifyObservers(this);
	}
}
