/*
 * Runs the wrapped Runnable on a new thread and coalesces calls: any number of run() calls made
 * while one execution is in flight collapse into a single follow-up run.
 */
package com.torvoza.android.util;

import info.fastpace.utils.Config;
import info.fastpace.utils.RunnnableDecorator;

import java.util.concurrent.atomic.AtomicBoolean;

public class RunnableSingleInstance extends RunnnableDecorator.RunnableDecoratorSimple {

	public RunnableSingleInstance(Runnable runnable) {
		super(runnable);
	}


	private final AtomicBoolean isRequestMade = new AtomicBoolean(false);

	private volatile boolean isRunning = false; 

	@Override
	public void run() {
		if (isRequestMade.compareAndSet(false, true) && !isRunning) {
			isRunning = true;
			info.fastpace.utils.Thread.runInNewThread(new Runnable() {

				@Override
				public void run() {
					// Cleared before the task starts, so a call arriving during execution sets it
					// again and the finally block picks it up. Exceptions are logged and do not
					// prevent that rerun.
					isRequestMade.set(false);
					try {
						((Runnable) getInner()).run();
					} catch (Exception e) {
						Config.getLog().w("Error running Runnable", e);
					} finally {
						isRunning = false;
						if (isRequestMade.compareAndSet(true, false)) {
							RunnableSingleInstance.this.run();
						}
					}
				}
			});
		}
	}

}
