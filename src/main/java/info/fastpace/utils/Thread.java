package info.fastpace.utils;

/**
 * A thread whose runnable's failures are logged instead of ending the process.
 */
public class Thread extends java.lang.Thread {

	public Thread(final Runnable runnable) {
		super(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					Config.getLog().e("Uncaught in background thread", t);
				}
			}
		});
	}

	/**
	 * Runs the runnable in a new thread of its own, started at once.
	 */
	public static Thread runInNewThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}
}
