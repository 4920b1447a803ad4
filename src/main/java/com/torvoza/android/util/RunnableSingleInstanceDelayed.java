/*
 * Runs the wrapped Runnable on a new thread once delay milliseconds have passed since a request.
 * isRunning keeps a single wait-or-run cycle alive, so calls during that cycle only move
 * lastRequest forward. The UI thread handler does the waiting, and a request newer than the start
 * of an execution triggers another cycle.
 */
package com.torvoza.android.util;

import info.fastpace.utils.Config;
import info.fastpace.utils.RunnnableDecorator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class RunnableSingleInstanceDelayed extends RunnnableDecorator.RunnableDecoratorSimple {
	
	
	protected long startTime;
	private final long delay;
	private final boolean requestsDelayExecution;


	public RunnableSingleInstanceDelayed(Runnable runnable, int delay, boolean requestsDelayExecution) {
		super(runnable);

		this.delay = delay;
		this.requestsDelayExecution = requestsDelayExecution;
	}
	
	
	private final AtomicLong lastRequest = new AtomicLong(0);
	private final AtomicBoolean isRunning = new AtomicBoolean(false);
	
	@Override
	public void run() {
		if (lastRequest.compareAndSet(lastRequest.get(), System.currentTimeMillis()) &&
				isRunning.compareAndSet(false, true)) {
			runNoRequest(true);
		}
	}
	
	private void runNoRequest(boolean first) {
		long nextWakeup;
		
		// With requestsDelayExecution, every recheck measures from the latest request. For
		// example, with delay 500 and requests at 1000 and 1300, it wakes at 1500, waits until
		// 1800, then runs; without the flag, the second pass runs at 1500.
		if (requestsDelayExecution || first) {
			nextWakeup = lastRequest.get() + delay;
		} else {
			nextWakeup = System.currentTimeMillis();
		}
		final long calcDelay = nextWakeup - System.currentTimeMillis();
		if (calcDelay > 0) {
			com.torvoza.android.Application.getUiThreadHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					runNoRequest(false);
				}
			}, calcDelay);
		} else {
			
			info.fastpace.utils.Thread.runInNewThread(new Runnable() {
	
				@Override
				public void run() {
					startTime = System.currentTimeMillis();
					try {
						((Runnable) getInner()).run();
					} catch (Exception e) {
						Config.getLog().w("Error running Runnable", e);
					} finally {
						isRunning.set(false);
						if (lastRequest.get() > startTime &&
								isRunning.compareAndSet(false, true)) {
							runNoRequest(true);
						}
					}
				}
			});
		}
	}
}
