/*
 * Tests that the app copies logcat into a log file, records crashes, and exports the logs by mail.
 * splashAndCrash installs a recording default handler before the splash runs, so the crash handler
 * installed during the splash writes a crash file and then passes the throwable on to that
 * recorder. logged polls the log file until the splash's last log line has arrived.
 * logThreadEndsWhenLogcatEnds kills the logcat child process and checks that every thread with a
 * LogThread frame ends. Each test restores the JVM-wide default handler afterwards.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.CrashHandler;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {

	/**
	 * Captured when the test instance is created, before any test replaces it, so restore puts
	 * back the JVM's original handler.
	 */
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Throwables that reach the handler which was default before the splash ran.
	 */
	private final List<Throwable> handedOn = new ArrayList<Throwable>();

	@After
	public void restore() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	private Activity splashAndCrash() throws Exception {
		// Installed before the splash, so the crash handler set during the splash has this
		// recorder to pass throwables on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Host.settle();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		// The uncaught-exception handler runs on the dying worker thread, so join returns only
		// after the crash file is written and the throwable is recorded.
		worker.join();
		return loading;
	}

	private static final String SPLASH_LINE = "I/smartbi: loading activity : end unzip";

	/** smartbi.log as LogThread has copied it from logcat, once it holds the splash's last line. */
	private static String logged() throws Exception {
		File log = new File(Utility.getFilesDir(), "smartbi.log");
		String text = "";
		// Tries up to 200 times at 50 ms each, about 10 s, and returns the last text read, which
		// is "" if the file never appeared, so callers assert on its contents.
		for (int i = 0; i < 200 && !text.contains(SPLASH_LINE); i++) {
			Thread.sleep(50);
			if (log.exists()) text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		}
		return text;
	}

	private static File crashFile() {
		// Returns the first matching file in listing order, or null when no crash has been written
		// yet.
		for (File file : Utility.getFilesDir().listFiles()) {
			if (file.getName().startsWith("smartbi_crash_")) return file;
		}
		return null;
	}

	@Test
	public void splashLogsToFileAndCrashesAreWrittenAndHandedOn() throws Exception {
		Host.setUp();
		splashAndCrash();
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		String crash = new String(Files.readAllBytes(crashFile().toPath()), "UTF-8");
		assertTrue(crash.contains("thread: worker"));
		assertTrue(crash.contains("java.lang.IllegalStateException: boom"));
		assertEquals("boom", handedOn.get(0).getMessage());
		assertTrue(logged().contains(SPLASH_LINE));

		// Starting log-to-file again and raising a second error must still pass it on exactly
		// once, which brings handedOn to two entries.
		Config.getInstance().getPlugin().startLogToFile();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new Error("again"));
		assertEquals(2, handedOn.size());
	}

	@Test
	public void exportFromSettingsMailsTheZippedLogs() throws Exception {
		Application app = Host.setUp();
		Activity loading = splashAndCrash();
		assertTrue(Host.startNext() instanceof LoginViewActivity);
		// The settings menu is opened from the splash, which is still the activity under test
		// after the login window started.
		shadowOf(loading).clickMenuItem(R.id.menu_settings);
		Activity settings = Host.startNext();
		ListView list = ((PreferenceActivity) settings).getListView();
		// Selecting the last row and idling the main looper brings the last preference's views,
		// including the export button, into the window.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Waiting here makes sure the log already holds the splash line when the export zips it.
		logged();
		Button export = null;
		for (Button button : buttons(settings.getWindow().getDecorView())) {
			// contentEquals is used because getText returns a CharSequence, which need not be a
			// String.
			if ("导出日志".contentEquals(button.getText())) export = button;
		}
		export.performClick();

		// The mail is read from EXTRA_INTENT because the started activity is a chooser that wraps
		// the send intent.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("客户端日志", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		List<String> names = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(file.entries())) names.add(entry.getName());
			String info = new String(file.getInputStream(file.getEntry("SystemInfo.txt")).readAllBytes(), "UTF-8");
			assertTrue(info.contains("Network: WIFI"));
			assertTrue(info.contains("app packageName:cn.com.alvevan"));
			String log = new String(file.getInputStream(file.getEntry("smartbi.log")).readAllBytes(), "UTF-8");
			assertTrue(log.contains(SPLASH_LINE));
		}
		// The zip holds exactly three entries in this order: the system info, the log, and the
		// crash file written by splashAndCrash.
		assertEquals(List.of("SystemInfo.txt", "smartbi.log", crashFile().getName()), names);
	}

	@Test
	public void logThreadEndsWhenLogcatEnds() throws Exception {
		Host.setUp();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Host.settle();
		logged();
		// logcat exits, so its output reaches its end.
		ProcessHandle.current().children().filter(process -> process.info().commandLine().orElse("").contains("logcat")).forEach(process -> {
			process.descendants().forEach(ProcessHandle::destroy);
			process.destroy();
		});
		// Waits up to 100 times 50 ms, about 5 s, for the log thread to notice the end of the
		// stream and return.
		for (int i = 0; i < 100 && logThreads() > 0; i++) Thread.sleep(50);
		assertEquals(0, logThreads());
	}

	/**
	 * Threads are found by a LogThread frame anywhere on their stack, so the count does not depend
	 * on thread names.
	 */
	private static long logThreads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("cn.com.alvevan.core.LogThread"))).count();
	}

	/**
	 * Depth-first walk that lists a view before its children, and a parent's children in index
	 * order.
	 */
	private static List<Button> buttons(View view) {
		List<Button> found = new ArrayList<Button>();
		if (view instanceof Button) found.add((Button) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
