/*
 * Runs onPreExecute on the caller's thread, then runs doInBackground on TaskRunner's executor. It
 * then posts either onPostExecute with the result or onError with the thrown exception to
 * TaskRunner's handler.
 */
package co.garvalor.app.android.analytics;

abstract class GarvalorAsyncTask<INPUT, PROGRESS, OUTPUT> {

	public interface OnProgressListener<PROGRESS> {
		void onProgress(final PROGRESS progress);
	}

	public interface OnCancelledListener {
		void onCancelled();
	}

	private boolean cancelled = false;

	public GarvalorAsyncTask() {}

	public GarvalorAsyncTask<INPUT, PROGRESS, OUTPUT> execute(final INPUT input) {

		onPreExecute();
		// execute returns right after submitting the work, so the result arrives only through the
		// posted callbacks.
		TaskRunner.getInstance().getExecutor().execute(() -> {
			try {
				final OUTPUT output = doInBackground(input);
				TaskRunner.getInstance().getHandler().post(() -> onPostExecute(output));
			} catch (Exception e) {
				e.printStackTrace();
				TaskRunner.getInstance().getHandler().post(() -> onError(e));
			}
		});

		return this;
	}

	protected void onPreExecute() {}

	protected abstract OUTPUT doInBackground(final INPUT input) throws Exception;

	protected void onPostExecute(final OUTPUT output) {}

	protected abstract void onError(final Exception exception);
}
