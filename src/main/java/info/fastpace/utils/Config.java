package info.fastpace.utils;

/**
 * Process-wide settings of the library: the log sink and the user agent sent with requests.
 */
public final class Config {

	private static volatile Log log = new SystemLog();
	private static volatile String useragent;

	private Config() {
	}

	/**
	 * Never null: until {@link #setLogClass(Class)} runs, messages go to System.out/System.err.
	 */
	public static Log getLog() {
		return log;
	}

	/**
	 * Creates one instance of the class through its public no-argument constructor and uses it
	 * from then on.
	 */
	public static void setLogClass(Class<? extends Log> logClass) {
		try {
			log = logClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create log " + logClass, e);
		}
	}

	public static void setUseragent(String useragent) {
		Config.useragent = useragent;
	}

	/**
	 * Null until set.
	 */
	public static String getUseragent() {
		return useragent;
	}

	private static class SystemLog implements Log {

		private static void print(java.io.PrintStream out, String level, String message, Throwable t) {
			synchronized (out) {
				out.println(level + "/" + message);
				if (t != null) t.printStackTrace(out);
			}
		}

		@Override
		public void d(String message) {
			print(System.out, "D", message, null);
		}

		@Override
		public void d(String message, Throwable t) {
			print(System.out, "D", message, t);
		}

		@Override
		public void i(String message) {
			print(System.out, "I", message, null);
		}

		@Override
		public void i(String message, Throwable t) {
			print(System.out, "I", message, t);
		}

		@Override
		public void w(String message) {
			print(System.err, "W", message, null);
		}

		@Override
		public void w(String message, Throwable t) {
			print(System.err, "W", message, t);
		}

		@Override
		public void e(String message) {
			print(System.err, "E", message, null);
		}

		@Override
		public void e(String message, Throwable t) {
			print(System.err, "E", message, t);
		}
	}
}
