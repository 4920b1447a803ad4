package info.fastpace.utils;

/**
 * A Runnable that wraps another Runnable; by default running it runs the wrapped one.
 */
public class RunnnableDecorator<R extends Runnable> extends Decorator<R> implements Runnable {

	protected RunnnableDecorator(R inner) {
		super(inner);
	}

	@Override
	public void run() {
		getInner().run();
	}

	public static class RunnableDecoratorSimple extends RunnnableDecorator<Runnable> {

		public RunnableDecoratorSimple(Runnable inner) {
			super(inner);
		}
	}
}
