package info.fastpace.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs its tasks one after the other, in the order added, as parts of itself. The first failure
 * ends the collection with that failure; canceling it cancels the running task and the rest never
 * start. Progress is the weighted average of the tasks' progress.
 */
public class CancelableCollection extends CancelableTask {

	private final List<CancelableTask> tasks = new CopyOnWriteArrayList<CancelableTask>();
	private final List<Integer> weights = new CopyOnWriteArrayList<Integer>();

	public CancelableCollection() {
	}

	/**
	 * May also be called while the collection runs, e.g. from preRun.
	 */
	public void add(CancelableTask task, int weight) {
		synchronized (tasks) {
			weights.add(weight);
			tasks.add(task);
		}
	}

	/**
	 * Called when the collection starts running, before its first task.
	 */
	protected void preRun() {
	}

	@Override
	protected void runImpl() throws Exception {
		preRun();
		for (int i = 0; i < tasks.size(); i++) {
			if (isCanceled()) return;
			runNow(tasks.get(i));
		}
	}

	@Override
	public int getProgress() {
		long sum = 0;
		long total = 0;
		synchronized (tasks) {
			for (int i = 0; i < tasks.size(); i++) {
				CancelableTask task = tasks.get(i);
				int weight = weights.get(i);
				sum += (long) weight * (task.isSuccessful() ? 100 : task.getProgress());
				total += weight;
			}
		}
		if (total == 0) return isDone() ? 100 : 0;
		return (int) (sum / total);
	}
}
