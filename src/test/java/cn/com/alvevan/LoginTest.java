/*
 * Tests UserService.login against a local report server. The covered cases are success and failure
 * toasts, the failure count kept in prevLogin.log, offline logins, wiping offline data after too
 * many failures, device registration, the QQ and WeChat logins, the encoded protocol, and
 * landscape screens. Before each test, setUp clears the Connector and DatabaseHelper singletons
 * and builds a login window, so no session or database carries over from another test. The login
 * helper settles after each attempt, so toasts and file writes are visible to the assertions that
 * follow.
 */
package cn.com.alvevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.DatabaseHelper;
import cn.com.alvevan.core.UserService;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.host.Host;
import cn.com.alvevan.plugin.AbstractSmartbiPlugin;
import cn.com.alvevan.plugin.ISmartbiPlugin;
import cn.com.alvevan.server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Application app;
	private ReportServer server;
	/**
	 * JUnit creates a new test instance for each test, so each test also gets a new UserService.
	 */
	private UserService userService = new UserService();

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		server = Host.startServer();
		// Both singletons are cleared so each test opens its own connection and database.
		ReflectionHelpers.setStaticField(Connector.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		Robolectric.buildActivity(LoginViewActivity.class).setup();
		Host.settle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private boolean login(String userName, String password) throws Exception {
		boolean ok = userService.login(userName, password);
		// Settling after the call lets toasts and the other effects the login posts appear before
		// they are checked.
		Host.settle();
		return ok;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String prevLogin() throws Exception {
		// The first line of this file is the current count of failed logins, which the tests
		// compare with prefixes such as "1\r\n".
		return new String(Files.readAllBytes(new File(Utility.getFilesDir(), "prevLogin.log").toPath()), "UTF-8");
	}

	@Test
	public void rightPasswordOpensTheMainViewAfterTheFirstDeviceLoginToast() throws Exception {
		assertTrue(login("admin", "manager"));
		assertTrue(ShadowToast.showedToast("这是您第一次登录"));
		userService.saveUserInfo("admin", "manager", true);
		userService.openMainView();
		assertTrue(Host.startNext() instanceof MainViewPortraitWebActivity);
		// A successful login resets the failure count to 0.
		assertTrue(prevLogin().startsWith("0\r\n"));
	}

	@Test
	public void wrongPasswordAndEmptyUserNameShowTheirToasts() throws Exception {
		assertTrue(login("admin", "manager"));
		// The connection from the successful login is closed, so the next attempt starts without
		// it.
		Connector.getInstance().close();
		assertFalse(login("admin", "wrong"));
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		// One wrong password moves the count from 0 to 1.
		assertTrue(prevLogin().startsWith("1\r\n"));
		// An empty user name is rejected with its own toast, separate from the failure toast.
		assertFalse(login("", "manager"));
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(login("admin", "manager"));
		// The good login afterwards puts the count back to 0.
		assertTrue(prevLogin().startsWith("0\r\n"));
	}

	@Test
	public void offlineLoginChecksThePreviousPassword() throws Exception {
		assertTrue(login("admin", "manager"));
		// With the network off, the password is checked against the one from the earlier online
		// login, and the failure count works as it does online.
		Host.setNetwork(false);
		assertFalse(login("admin", "wrong"));
		assertTrue(prevLogin().startsWith("1\r\n"));
		assertTrue(login("admin", "manager"));
		assertTrue(prevLogin().startsWith("0\r\n"));
	}

	private void fifthFailureWipesTheOfflineData(boolean network) throws Exception {
		assertTrue(login("admin", "manager"));
		File offline = new File(Utility.getFilesDir(), "offline");
		assertTrue(new File(offline, "R_SALES_MONTH").exists());
		assertNotNull(cn.com.alvevan.core.Config.getInstance().getOffline("R_SALES_MONTH"));
		// A cached RMI result is seeded in the database, so the wipe is also checked against the
		// SQLite cache.
		DatabaseHelper.getInstance(app).updateRMIResult("S", "m", "[]", "cached");
		Connector.getInstance().close();
		Host.setNetwork(network);
		// The loop makes maxLoginFailCount - 1 failures, and the data must survive them; with a
		// count of 5, as the test names suggest, failures 1 to 4 keep it.
		for (int i = 1; i < Connector.maxLoginFailCount; i++) {
			assertFalse(login("admin", "wrong"));
		}
		assertTrue(new File(offline, "R_SALES_MONTH").exists());
		// This attempt reaches maxLoginFailCount, which removes the offline files, the Config
		// entry, and the cached result.
		assertFalse(login("admin", "wrong"));
		// The wipe may finish after login returns, so the test polls for up to 50 times 20 ms,
		// about 1 s.
		for (int i = 0; i < 50 && new File(offline, "R_SALES_MONTH").exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(new File(offline, "R_SALES_MONTH").exists());
		assertEquals(null, cn.com.alvevan.core.Config.getInstance().getOffline("R_SALES_MONTH"));
		assertEquals(null, DatabaseHelper.getInstance(app).getRMIResult("S", "m", "[]"));
	}

	@Test
	public void fifthOnlineFailureWipesTheOfflineData() throws Exception {
		fifthFailureWipesTheOfflineData(true);
	}

	@Test
	public void fifthOfflineFailureWipesTheOfflineData() throws Exception {
		fifthFailureWipesTheOfflineData(false);
		// Only the offline variant checks the toast about too many wrong passwords.
		assertEquals("密码输入错误次数过多，离线数据已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrationRequiredSendsTheApplyAndHearsTheAnswers() throws Exception {
		server.setRegistrationRequired(true);
		// When registration is required, login fails without showing the server's raw
		// "requireRegister" text and opens RegisterActivity instead.
		assertFalse(login("admin", "manager"));
		assertFalse(ShadowToast.showedToast("requireRegister"));
		RegisterActivity register = (RegisterActivity) Host.startNext();
		// The expected id is the device name Base64-encoded with NO_WRAP, and it must match the
		// static RegisterActivity.uuid.
		String uuid = Base64.encodeToString("robolectric-device-1".getBytes(), Base64.NO_WRAP);
		assertEquals(uuid, RegisterActivity.uuid);
		assertTrue(Host.texts(register).contains("申请使用安卓客户端"));
		register.findViewById(R.id.buttonRegister).performClick();
		Host.settle();
		assertEquals("设备已提交申请，请等待管理员审核", ShadowToast.getTextOfLatestToast());
		// After the apply, the server holds the device in state "request", so the next login gets
		// the pending toast. State "true" then lets logins through, and "reject" refuses them.
		assertEquals("request", server.getDeviceState(uuid));
		assertFalse(login("admin", "manager"));
		assertEquals("管理员尚未审核您的申请", ShadowToast.getTextOfLatestToast());
		server.setDeviceState(uuid, "true");
		assertTrue(login("admin", "manager"));
		server.setDeviceState(uuid, "reject");
		// The connection is closed so the rejection is checked on a fresh login rather than the
		// open session.
		Connector.getInstance().close();
		assertFalse(login("admin", "manager"));
		assertEquals("管理员拒绝了您的申请", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qqAndWeChatLoginsEndWithoutTheProgressDialog() throws Exception {
		// Each social login shows a progress dialog that is closed once the work settles, and it
		// starts no activity.
		userService.loginQQ();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Host.settle();
		assertFalse(dialog.isShowing());
		userService.loginWX();
		dialog = ShadowDialog.getLatestDialog();
		Host.settle();
		assertFalse(dialog.isShowing());
		assertEquals(null, nextStarted());
		ISmartbiPlugin plugin = cn.com.alvevan.core.Config.getInstance().getPlugin();
		// A plugin whose isUninstallOldVersion returns false makes the QQ login stop with the
		// uninstall-old-version toast. The finally block restores the original plugin because
		// Config is a singleton shared by later tests.
		ReflectionHelpers.setField(cn.com.alvevan.core.Config.getInstance(), "plugin", new AbstractSmartbiPlugin() {
			public boolean isUninstallOldVersion() {
				return false;
			}
		});
		try {
			userService.loginQQ();
			dialog = ShadowDialog.getLatestDialog();
			Host.settle();
			assertEquals("请先卸载旧版本", ShadowToast.getTextOfLatestToast());
			assertFalse(dialog.isShowing());
		} finally {
			ReflectionHelpers.setField(cn.com.alvevan.core.Config.getInstance(), "plugin", plugin);
		}
	}

	@Test
	public void encodedProtocolLogsIn() throws Exception {
		// With the encoded protocol, login still succeeds and the user alias is read from the
		// decoded reply.
		server.setEncode(true);
		assertTrue(login("admin", "manager"));
		assertEquals("系统管理员", cn.com.alvevan.core.Config.getInstance().getUserAlias());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeScreenOpensMainViewActivity() throws Exception {
		assertTrue(login("admin", "manager"));
		userService.openMainView();
		assertEquals(MainViewActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
