/*
 * Records uncaught exceptions so they can be reported later. install makes a CrashHandler the
 * process default handler and keeps whichever handler was there before. On a crash,
 * uncaughtException turns the throwable into stack-trace text and puts it ahead of any log
 * CrashLogStore already holds. It then saves the result, enqueues GarvalorAppCrashReportWorker to
 * send it, and passes the exception on to the earlier handler.
 */
package co.garvalor.app.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static void install(Context context) {

		// Skipping the install when a CrashHandler is already the default stops a second call from
		// wrapping one CrashHandler inside another.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
		}
	}

	public CrashHandler(Context context) {

		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private static String stackTraceOf(Throwable throwable) {

		String stack = "";
		if (throwable != null) {
			try {
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);
				throwable.printStackTrace(pw);
				stack = sw.toString();
				pw.close();
			} catch (Exception ex) {
				stack = ex.getLocalizedMessage();
			}
		}

		return stack;
	}

	@Override
	public void uncaughtException(Thread t, Throwable exception) {

		String log = stackTraceOf(exception);
		if (!TextUtils.isEmpty(log)) {
			String previousCrash = CrashLogStore.getInstance().getLog(context);
			if (!TextUtils.isEmpty(previousCrash)) {
				log += " \n " + previousCrash;
			}

			CrashLogStore.getInstance().setLog(context, log);
			GarvalorAppCrashReportWorker.enqueueReport(context);
		}

		defaultHandler.uncaughtException(t, exception);
	}
}
