package cn.com.alvevan.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Default uncaught-exception handler: writes the stack trace to smartbi_crash_<time>.log in
 * Utility.getFilesDir(), where LogUtility.zipLogAndSendMail picks it up, then hands the exception
 * on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init() {
		// startLogToFile may run more than once; never keep this handler as its own predecessor.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// A millisecond time stamp in the name keeps successive crash logs apart.
			File crashFile = new File(Utility.getFilesDir(), "smartbi_crash_" + System.currentTimeMillis() + ".log");
			PrintStream out = new PrintStream(new FileOutputStream(crashFile));
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when no handler was installed before init; the exception then ends here.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
