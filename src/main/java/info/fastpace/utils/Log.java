package info.fastpace.utils;

/**
 * A logging sink. The one in use is obtained from {@link Config#getLog()}.
 */
public interface Log {

	void d(String message);

	void d(String message, Throwable t);

	void i(String message);

	void i(String message, Throwable t);

	void w(String message);

	void w(String message, Throwable t);

	void e(String message);

	void e(String message, Throwable t);
}
