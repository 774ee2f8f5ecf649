/*
 * Keeps one crash log as text in a file under the app's no-backup files directory, with an
 * in-memory copy guarded by a lock. getLog reads the file only while the cached value is null.
 * setLog replaces the cache and then writes the file, or deletes it for null or empty text, so
 * cache and file change together inside one lock.
 */
package co.garvalor.app.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.garvalor.app.android.LemLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class CrashLogStore {

	private static final String DIR_NAME = "co.garvalor.app.android/";
	private static final String LOG_NAME = "crash_log.txt";
	private static final String TAG = "AppCrashReport";

	private static CrashLogStore instance = new CrashLogStore();
	private final Object lock = new Object();

	private String cachedLog;

	public static CrashLogStore getInstance() {

		return instance;
	}

	private String readLog(@NonNull Context context) {

		File file = new File(ContextCompat.getNoBackupFilesDir(context), DIR_NAME + LOG_NAME);
		if (!file.exists()) {
			return null;
		}

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			// The whole file goes into a buffer sized from its length in a single read call and is
			// then decoded as UTF-8.
			byte[] buffer = new byte[(int) file.length()];
			stream.read(buffer);
			return new String(buffer, "UTF-8");
		} catch (Exception e) {
			LemLog.error(TAG, "Failed to read crash log.");
		} finally {
			closeQuietly(stream);
		}

		return null;
	}

	private void writeLog(@NonNull Context context, @NonNull String log) {

		File file = new File(ContextCompat.getNoBackupFilesDir(context), DIR_NAME + LOG_NAME);
		File parent = file.getParentFile();
		// The directory is created on demand; if it neither exists nor can be made, nothing is
		// written and only a warning is logged.
		if (parent != null && (parent.exists() || parent.mkdirs())) {
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(file);
				stream.write(log.getBytes());
				stream.close();
			} catch (Exception e) {
				LemLog.error(TAG, "Failed to write crash log.");
			} finally {
				closeQuietly(stream);
			}
		} else {
			LemLog.warn(TAG, "Unable to create crash log file.");
		}
	}

	private void closeQuietly(Closeable closeable) {

		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {
			LemLog.error(TAG, "Failed to close stream.");
		}
	}

	private void deleteLog(@NonNull Context context) {

		File file = new File(ContextCompat.getNoBackupFilesDir(context), DIR_NAME + LOG_NAME);
		if (file.exists() && !file.delete()) {
			LemLog.error(TAG, "Failed to delete crash log.");
		}
	}

	@Nullable
	public String getLog(@NonNull Context context) {

		synchronized (lock) {
			// A null result from readLog, for a missing file or a failed read, leaves the cache
			// null, so the next call tries the file again.
			if (cachedLog == null) {
				cachedLog = readLog(context);
			}

			return cachedLog;
		}
	}

	public void setLog(@NonNull Context context, @Nullable String log) {

		synchronized (lock) {
			this.cachedLog = log;
			if (!TextUtils.isEmpty(log)) {
				writeLog(context, log);
			} else {
				deleteLog(context);
			}
		}
	}
}
