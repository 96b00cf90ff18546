/*
 * Robolectric tests for the settings and about screens, reached from the splash screen, the login
 * page and the options menu. freshStatics sets the Connector and DatabaseHelper singletons to null
 * before each test, so nothing built for an earlier test is reused. The click, pickServer and type
 * helpers drive PreferenceActivity rows and their dialogs, and idle the main looper after each
 * action so its effects are visible to the next assertion. Servers a test creates are kept in the
 * two fields so that stop can shut them down.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.DatabaseHelper;
import cn.com.alvevan.core.UserService;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {

	private ReportServer server1;
	private ReportServer server2;

	@Before
	public void freshStatics() {
		// Set by reflection because the fields are static and not reachable from here; each test
		// starts with both singletons null.
		ReflectionHelpers.setStaticField(Connector.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
	}

	@After
	public void stop() {
		// Either field may be null when a test starts no server or only one.
		if (server1 != null) server1.stop();
		if (server2 != null) server2.stop();
	}

	/**
	 * A Preference has no view of its own to click, so the helper clicks the list row whose
	 * adapter item is that same object. If no row matches, nothing is clicked.
	 */
	private static void click(PreferenceActivity activity, Preference pref) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				// Clicks with a null view, using the index as both the position and the row id.
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Items are zero-based: in the first test, picking item 1 stores ServerIndex "2".
	 */
	private static void pickServer(PreferenceActivity activity, int item) {
		click(activity, activity.findPreference("ServerIndex"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the EditTextPreference dialog, replaces its text and confirms with the positive
	 * button, which is the step that stores the value.
	 */
	private static void type(PreferenceActivity activity, String key, String text) {
		EditTextPreference pref = (EditTextPreference) activity.findPreference(key);
		click(activity, pref);
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity splash() throws Exception {
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Host.settle();
		return loading;
	}

	@Test
	public void settingsFromTheLoginPageSendTheNextLoginToTheNewAddress() throws Exception {
		Application app = Host.setUp();
		server1 = Host.startServer();
		server2 = ReportServer.start(0);
		String addr2 = "http://127.0.0.1:" + server2.getPort();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Slot 2 credentials are seeded before startup, so picking slot 2 shows the user name and
		// a masked password but never the plain text.
		prefs.edit().putString("UserName2", "demo").putString("Password2", "secret").commit();
		splash();
		LoginViewActivity login = (LoginViewActivity) Host.startNext();
		assertTrue(new UserService().login("admin", "manager"));
		Host.settle();
		// A device registered on server1 shows the first login went to slot 1's address.
		assertFalse(server1.getDevices().isEmpty());
		while (shadowOf(app).getNextStartedActivity() != null);

		new UserService().openSettings();
		SettingViewActivity settings = (SettingViewActivity) Host.startNext();
		assertTrue(Host.texts(settings).contains("http://127.0.0.1:" + server1.getPort()));
		pickServer(settings, 1);
		List<String> texts = Host.texts(settings);
		assertTrue(texts.toString(), texts.contains("服务器2"));
		assertTrue(texts.contains("demo"));
		assertTrue(texts.contains("********"));
		assertFalse(texts.contains("secret"));

		// Typing slot 2's address also makes 2 the selected index, keeps slot 1's address, and
		// points the Connector at the new URL straight away.
		type(settings, "ServerAddr2", addr2);
		assertEquals("2", prefs.getString("ServerIndex", null));
		assertEquals(addr2, prefs.getString("ServerAddr2", null));
		assertEquals("http://127.0.0.1:" + server1.getPort(), prefs.getString("ServerAddr1", null));
		assertEquals(addr2, Connector.getInstance().getUrl());
		assertTrue(Host.texts(settings).contains(addr2));

		// Back after a change returns CODE_EXIT_RESTART. Passing that result to the login page
		// sends the next login to server2, which has no registered device until then.
		settings.onBackPressed();
		assertEquals(Constants.CODE_EXIT_RESTART, shadowOf(settings).getResultCode());
		shadowOf(login).receiveResult(settings.getIntent(), Constants.CODE_EXIT_RESTART, null);
		assertTrue(server2.getDevices().isEmpty());
		assertTrue(new UserService().login("admin", "manager"));
		Host.settle();
		assertFalse(server2.getDevices().isEmpty());
	}

	@Test
	public void settingsFromTheMenuShowEachSlotAsSaved() throws Exception {
		Application app = Host.setUp();
		// Only Password1 is seeded, so slot 1 shows a masked value and the slot picked as item 2
		// does not.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Password1", "manager").commit();
		Activity loading = splash();
		while (shadowOf(app).getNextStartedActivity() != null);
		shadowOf(loading).clickMenuItem(R.id.menu_settings);
		SettingViewActivity settings = (SettingViewActivity) Host.startNext();
		assertTrue(Host.texts(settings).contains("********"));
		settings.onBackPressed();
		// Back with no change ends with RESULT_CANCELED instead of the restart code.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		shadowOf(loading).clickMenuItem(R.id.menu_settings);
		settings = (SettingViewActivity) Host.startNext();
		pickServer(settings, 2);
		assertFalse(Host.texts(settings).contains("********"));
	}

	@Test
	public void aboutFromTheMenuAndTheLoginPage() throws Exception {
		Host.setUp();
		Activity loading = splash();
		assertTrue(Host.startNext() instanceof LoginViewActivity);
		shadowOf(loading).clickMenuItem(R.id.menu_about);
		new UserService().openAbout();
		for (Activity about : new Activity[] { Host.startNext(), Host.startNext() }) {
			assertTrue(about instanceof AboutViewActivity);
			assertTrue(Host.texts(about).containsAll(List.of("版本", "1.0", "网址", "www.example.com", "技术支持",
					"support@example.com", "版权", "版权所有 © 2016")));
		}
	}
}
