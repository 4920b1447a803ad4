package info.fastpace.utils;

import java.util.concurrent.Executor;

/**
 * Produces a result with create(). When that gives null and there is an inner loader, the inner
 * loader runs (on the executor if one is given, which lets this loader end later from the
 * executor's thread) and its result, failure or cancellation becomes this loader's.
 */
public abstract class Loader<T> extends CancelableTask {

	private final Loader<T> inner;
	private final Executor executor;
	private volatile T result;

	public Loader() {
		this(null, null);
	}

	public Loader(Loader<T> inner) {
		this(inner, null);
	}

	public Loader(Loader<T> inner, Executor executor) {
		super(false);
		this.inner = inner;
		this.executor = executor;
	}

	public abstract T create();

	public T getResult() {
		return result;
	}

	@Override
	protected void runImpl() throws Exception {
		T created = create();
		if (created != null || inner == null) {
			result = created;
			markSuccess();
		} else if (executor == null) {
			runNow(inner);
			result = inner.getResult();
			markSuccess();
		} else {
			inner.addObserver(new Observer<CancelableTask>() {
				@Override
				public void update(CancelableTask arg) {
					if (!inner.isDone()) return;
					inner.removeObserver(this);
					if (inner.getError() != null) {
						markFailure(inner.getError());
					} else if (inner.isCanceled()) {
						cancel();
					} else {
						result = inner.getResult();
						markSuccess();
					}
				}
			});
			executor.execute(inner);
		}
	}

	@Override
	protected void cancelImpl() {
		if (inner != null) inner.cancel();
	}
}
