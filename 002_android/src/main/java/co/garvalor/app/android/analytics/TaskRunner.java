package co.garvalor.app.android.analytics;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the runtime of tasks. Uses a fixed thread pool of size 4 for this.
 */
class TaskRunner {
	private static final TaskRunner instance = new TaskRunner();
	private ExecutorService executor;
	protected Handler handler;

	private TaskRunner() {
		// Four worker threads shared by all tasks; the handler posts back to the main thread.
		executor = Executors.newFixedThreadPool(4);
		handler = new Handler(Looper.getMainLooper());
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public static TaskRunner getInstance() {
		return instance;
	}

	public Handler getHandler() {
		return handler;
	}
}
