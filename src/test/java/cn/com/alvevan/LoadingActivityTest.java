/*
 * Robolectric tests of the splash screen, which unpacks the bundled login and portrait pages into
 * the files directory and then opens either the portrait main view or the login window. Each test
 * gets the Application from Host.setUp and a local report server that is stopped afterwards.
 * startSplash simulates a fresh app start by clearing the Connector singleton and saving
 * credentials before the activity is built. splash then returns whichever activity the splash
 * started next. The other tests in this package call splash as their way to log in.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.UserService;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	private Application app;
	private ReportServer server;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		// Stops the server started in setUp, so each test works against its own server.
		server.stop();
	}

	@Test
	public void splashUnpacksThePagesAndOpensTheLoginWindow() throws Exception {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// The checks come only after Host.settle, so they see the files and started activity the
		// splash leaves once its pending work has run.
		Host.settle();
		assertTrue(new File(app.getFilesDir(), "loginhtml/mobilelogin.html").exists());
		assertTrue(new File(app.getFilesDir(), "portraitweb/portraitweb.html").exists());
		assertTrue(Host.startNext() instanceof LoginViewActivity);
	}

	static Activity startSplash(Application app, String userName, String password) throws Exception {
		// Without clearing the singleton, a second simulated start in the same test would reuse
		// the previous start's connection instead of logging in again.
		ReflectionHelpers.setStaticField(Connector.class, "instance", null);
		// commit writes synchronously, so the splash built on the next line already sees these
		// keys.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UserName1", userName)
				.putString("Password1", password).commit();
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Host.settle();
		return splash;
	}

	/**
	 * Returns the activity the splash opened: the portrait main view when the saved login
	 * succeeds, otherwise the login window.
	 */
	static Activity splash(Application app, String userName, String password) throws Exception {
		startSplash(app, userName, password);
		return Host.startNext();
	}

	@Test
	public void splashLogsInWithSavedCredentialsAndOfflineThroughTheLoginWindow() throws Exception {
		assertTrue(splash(app, "admin", "manager") instanceof MainViewPortraitWebActivity);
		// With the network off, the same saved credentials no longer get past the splash, which
		// falls back to the login window showing the unpacked login page.
		Host.setNetwork(false);
		Activity login = splash(app, "admin", "manager");
		assertTrue(login instanceof LoginViewActivity);
		assertTrue(Host.texts(login).toString().contains("loginhtml/mobilelogin.html"));
		UserService userService = new UserService();
		// The server URL kept from the earlier online login points at this test's server port,
		// which lets the offline login below succeed.
		assertEquals("http://127.0.0.1:" + server.getPort(), userService.getServerUrl());
		assertTrue(userService.login("admin", "manager"));
		userService.openMainView();
		assertTrue(Host.startNext() instanceof MainViewPortraitWebActivity);
	}

	@Test
	public void enforcedPasswordChangeOpensOnlyTheLoginWindow() throws Exception {
		Activity login = splash(app, "zhangsan", "zs123456");
		assertTrue(login instanceof LoginViewActivity);
		Host.settle();
		// No activity follows the login window, even after it settles, so the password-change case
		// stops there.
		assertNull(Host.startNext());
		assertTrue(Host.texts(login).toString().contains("loginhtml/mobilelogin.html"));
	}

	@Test
	public void staleSavedPasswordCountsOneFailureEachStart() throws Exception {
		assertTrue(splash(app, "admin", "manager") instanceof MainViewPortraitWebActivity);
		// A stale password after a good start leaves the splash on the login window and counts one
		// failure.
		assertTrue(splash(app, "admin", "stale") instanceof LoginViewActivity);
		Host.settle();
		String prevLogin = new String(Files.readAllBytes(new File(Utility.getFilesDir(), "prevLogin.log").toPath()), "UTF-8");
		// The first line of prevLogin.log is the failure count; 1 means exactly one failure for
		// this start, not one per retry.
		assertTrue(prevLogin.startsWith("1\r\n"));
	}

	@Test
	public void reconnectWithoutPasswordUserOpensTheLoginWindowWhichLogsIn() throws Exception {
		Activity splash = startSplash(app, "admin", "manager");
		// The started intent is taken as it is, rather than built as an activity, so it can be
		// handed back to the splash as the result below.
		Intent mainView = shadowOf(app).getNextStartedActivity();
		assertEquals(MainViewPortraitWebActivity.class.getName(), mainView.getComponent().getClassName());
		// Returning CODE_EXIT_RESTART makes the splash open the login window, which then logs in
		// and opens the main view once more.
		shadowOf(splash).receiveResult(mainView, Constants.CODE_EXIT_RESTART, null);
		Host.settle();
		assertTrue(Host.startNext() instanceof LoginViewActivity);
		Host.settle();
		assertTrue(Host.startNext() instanceof MainViewPortraitWebActivity);
	}
}
