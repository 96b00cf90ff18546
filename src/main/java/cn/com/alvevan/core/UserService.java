/*
 * Serves as the JavaScript bridge for the login page: each public method is marked
 * @JavascriptInterface so a WebView script can call it. Password login and the QQ/WX login
 * callbacks both run Connector's login, post loading-indicator changes through Utility.post, and
 * react to the LoginResult with toasts and follow-up session calls. An optional ISmartbiPlugin
 * from Config can block a login attempt and decides whether an offline result counts as success.
 * The remaining methods read and write preferences whose keys end in the current "ServerIndex"
 * value (default "1"), or pass navigation on to the static LoginViewActivity.current.
 */
package cn.com.alvevan.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.com.alvevan.LoginViewActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.plugin.ISmartbiPlugin;

import java.io.IOException;

import org.json.JSONException;

/**
 * It implements ISNSManagerCallBack because loginQQ and loginWX pass this object to SNSManager,
 * which then calls back into loginQQCallBack or loginWXCallBack.
 */
public class UserService implements ISNSManagerCallBack {

	/**
	 * Returns true for SUCCEED or ALREADY, and also for OFFLINE when needOfflineFunc stays true.
	 * It returns false when the plugin's old-version check fails, for every other result, and when
	 * an IOException or JSONException is caught.
	 */
	@JavascriptInterface
	public boolean login(String userName, String password) {

		try {
			// 检查是否有插件
			ISmartbiPlugin plugin = Config.getInstance().getPlugin();

			// The plugin gate runs before any network call. Its early return is inside the try, so
			// the finally block still posts a hide of the loading indicator even though no show
			// was ever posted.
			if (plugin != null) {
				boolean isUninstallOldVersion = plugin
						.isUninstallOldVersion();
				// 检查是否卸载旧版本
				if (!isUninstallOldVersion) {
					Toast.makeText(LoginViewActivity.current, "请先卸载旧版本",
							Toast.LENGTH_LONG).show();
					plugin.onCreateLoginViewActivity();
					return false;
				}
			}

			// 显示加载状态
			Utility.post(new Runnable() {
				@Override
				public void run() {
					Context context = Config.getInstance().getCurrentContext();
					if (context instanceof LoginViewActivity) {
						((LoginViewActivity) context).showOrHideLoading(true);
					}
				}
			});

			LoginResult result = Connector.getInstance().login(userName,
					password);

			// With no plugin the default of true stays, so OFFLINE is reported as a successful
			// login.
			boolean needOfflineFunc = true;

			if (plugin != null) {
				needOfflineFunc = plugin.needOffineFunc();
			}

			// The session attribute and the plugin's app version are set only after SUCCEED. If
			// remoteInvoke throws, the catch blocks show its message and the method returns false
			// even though the server accepted the credentials.
			if (result == LoginResult.SUCCEED) {
				/* 成功登录后，设置client type */
				Connector.getInstance().remoteInvoke(
						"StateService",
						"setSessionAttribute",
						new Object[] { "mobileClientType",
								"iphone" });

				if (plugin != null) {
					plugin.setAppVersionToSession();
				}
			} else if (result == LoginResult.FAIL) {
				// isPreventAlert suppresses the toasts for FAIL and FAIL_USER_PASSWORD_ERROR only;
				// the NEEDLOGINWINDOW and OFFLINE toasts below ignore it.
				if (!Connector.getInstance().isPreventAlert()) {
					String text = Config.getInstance().getCurrentContext()
							.getString(R.string.LOGIN_FAIL_TEXT);
					Toast.makeText(LoginViewActivity.current, text,
							Toast.LENGTH_LONG).show();
				}
			} else if (result == LoginResult.FAIL_USER_PASSWORD_ERROR) {
				if (!Connector.getInstance().isPreventAlert()) {
					String text = Config
							.getInstance()
							.getCurrentContext()
							.getString(
									R.string.LOGIN_FAIL_USERNAME_PASSWORD_ERROR_TEXT);

					Toast.makeText(LoginViewActivity.current, text,
							Toast.LENGTH_LONG).show();
				}
			}
			
			else if (result == LoginResult.NEEDLOGINWINDOW) {
					String text = Config.getInstance().getCurrentContext()
							.getString(R.string.USERNAME_NOT_NULL);
					Toast.makeText(LoginViewActivity.current, text,
							Toast.LENGTH_LONG).show();
			} else if (result == LoginResult.OFFLINE && !needOfflineFunc) {
				String text = Config.getInstance().getCurrentContext()
						.getString(R.string.NETWORK_NOT_CONNECT_HINT);
				Toast.makeText(LoginViewActivity.current, text,
						Toast.LENGTH_SHORT).show();
			}

			if (!needOfflineFunc) {
				return (result == LoginResult.SUCCEED || result == LoginResult.ALREADY);
			} else {
				return (result == LoginResult.SUCCEED
						|| result == LoginResult.ALREADY || result == LoginResult.OFFLINE);
			}

		} catch (IOException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		finally {
			Utility.post(new Runnable() {
				@Override
				public void run() {
					Context context = Config.getInstance().getCurrentContext();
					if (context instanceof LoginViewActivity) {
						((LoginViewActivity) context).showOrHideLoading(false);
					}
				}
			});
		}
		return false;
	}

	/**
	 * Does nothing unless the current context is a LoginViewActivity. The progress dialog opened
	 * here is closed in loginSNSCallBack, which SNSManager reaches through this object.
	 */
	@JavascriptInterface
	public void loginQQ() {
		Context context = Config.getInstance().getCurrentContext();
		if (context instanceof LoginViewActivity) {
			LoginViewActivity loginViewActivity = (LoginViewActivity) context;
			loginViewActivity.showProgressDialog();
			SNSManager.sharedSNSManager().loginQQ(
					loginViewActivity,this);
		}
	}

	@JavascriptInterface
	public void loginWX() {
		Context context = Config.getInstance().getCurrentContext();
		if (context instanceof LoginViewActivity) {
			LoginViewActivity loginViewActivity = (LoginViewActivity) context;
			loginViewActivity.showProgressDialog();
			SNSManager.sharedSNSManager().loginWX(
					loginViewActivity,this);
		}
	}

	/**
	 * Both SNS callbacks share one handler and differ only by the type tag, which matters only in
	 * the empty per-type branches at its end.
	 */
	@Override
	public void loginQQCallBack() {
		loginSNSCallBack("QQ");
	}

	@Override
	public void loginWXCallBack() {
		loginSNSCallBack("WX");
	}


	/**
	 * Reads the id, name and alias that SNSManager holds for the signed-in SNS user and logs in
	 * with those three values. Only SUCCEED sets res, so ALREADY counts as a failure here, unlike
	 * in login. On success it stores the SNS identity for the current server and opens the main
	 * view.
	 */
	public void loginSNSCallBack(String type) {
		SNSManager snsManager = SNSManager.sharedSNSManager();
		String userId = snsManager.currentUserId;
		String userName = snsManager.currentUserName;
		String userAliase = snsManager.currentUserAlias;
		boolean res = false;
		try {
			// 检查是否有插件
			ISmartbiPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				boolean isUninstallOldVersion = plugin
						.isUninstallOldVersion();
				// 检查是否卸载旧版本
				if (!isUninstallOldVersion) {
					Toast.makeText(LoginViewActivity.current, "请先卸载旧版本",
							Toast.LENGTH_LONG).show();
					plugin.onCreateLoginViewActivity();
					((LoginViewActivity) Config.getInstance().getCurrentContext()).hideProgressDialog();
					return;
				}
			}
			// 显示加载状态
			Utility.post(new Runnable() {
				@Override
				public void run() {
					Context context = Config.getInstance().getCurrentContext();
					if (context instanceof LoginViewActivity) {
						((LoginViewActivity) context)
								.showOrHideLoading(true);
					}
				}
			});

			LoginResult result = Connector.getInstance().login(userId,
					userName, userAliase);

			boolean needOfflineFunc = true;
			
			if (plugin != null) {
				needOfflineFunc = plugin.needOffineFunc();
			}

			if (result == LoginResult.SUCCEED) {
				res = true;
				/* 成功登录后，设置client type */
				Connector.getInstance().remoteInvoke(
						"StateService",
						"setSessionAttribute",
						new Object[] { "mobileClientType",
								"iphone" });

				if (plugin != null) {
					plugin.setAppVersionToSession();
				}
			} else if (result == LoginResult.FAIL) {
				res = false;
				if (!Connector.getInstance().isPreventAlert()) {
					String text = Config.getInstance().getCurrentContext()
							.getString(R.string.LOGIN_FAIL_TEXT);
					Toast.makeText(LoginViewActivity.current, text,
							Toast.LENGTH_LONG).show();
				}
			} else if (result == LoginResult.NEEDLOGINWINDOW) {
				res = false;
					String text = Config.getInstance().getCurrentContext()
							.getString(R.string.USERNAME_NOT_NULL);
					Toast.makeText(LoginViewActivity.current, text,
							Toast.LENGTH_LONG).show();
			} else if (result == LoginResult.OFFLINE) {
				res = false;

				if (!needOfflineFunc) {
					String text = Config.getInstance().getCurrentContext()
							.getString(R.string.NETWORK_NOT_CONNECT_HINT);
					Toast.makeText(LoginViewActivity.current, text,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				res = false;
			}


		} catch (IOException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			Toast.makeText(LoginViewActivity.current, e.getMessage(),
					Toast.LENGTH_LONG).show();
		} finally {
			Utility.post(new Runnable() {
				@Override
				public void run() {
					Context context = Config.getInstance().getCurrentContext();
					if (context instanceof LoginViewActivity) {
						((LoginViewActivity) context)
								.showOrHideLoading(false);
					}
				}
			});
		}

		// This runs after the try on every path except the plugin's early return, so the SNS
		// progress dialog is closed whether the login succeeded, failed or threw.
		Context context = Config.getInstance().getCurrentContext();
		((LoginViewActivity) context).hideProgressDialog();

		// 保存SNS登录信息
		if (res) {
			// Keys are suffixed with the server index, so ServerIndex "2" writes "UserIDSNS2" and
			// "ISLoginBySns2". apply writes asynchronously, while the save methods below use the
			// synchronous commit.
			SharedPreferences setting = PreferenceManager
			.getDefaultSharedPreferences(LoginViewActivity.current);
			SharedPreferences.Editor editor = setting.edit();
			String serverIndex = setting.getString("ServerIndex", "1");
			editor.putString("UserIDSNS" + serverIndex, userId);
			editor.putString("UserNameSNS" + serverIndex, userName);
			editor.putString("UserAliaseSNS" + serverIndex, userAliase);
			editor.putString("ISLoginBySns" + serverIndex, "true");
			editor.apply();
			openMainView();
			// These type branches are empty placeholders for QQ- and WX-specific follow-up after
			// the main view opens.
			if("QQ".equals(type)){
				//QQ登录成功回调或者要执行的操作
			}else if("WX".equals(type)){
				//微信登录成功回调或者要执行的操作
			}
		}

	}

	/**
	 * Returns the original result serialized to a string, or null when Connector is not connected
	 * or the call throws an IOException or JSONException. Callers therefore cannot tell a failed
	 * call from a disconnected one.
	 */
	@JavascriptInterface
	public String remoteInvoke(String service, String method,
			String[] params) {
		try {
			if (Connector.getInstance().isConnected()) {
				return Connector.getInstance()
						.remoteInvoke(service, method, params)
						.getOriginalResult().toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true when checkNetWorkStatus reports false or the connector reports a connect
	 * timeout.
	 */
	@JavascriptInterface
	public boolean isOffline() {
		return (!Connector.checkNetWorkStatus())
				|| (Connector.getInstance().isConnectTimeout());
	}

	/**
	 * When nothing is saved for this server, the default is a string resource chosen by
	 * Utility.getDefaultUserNameRes for the server index; getPassword below does the same for the
	 * password.
	 */
	@JavascriptInterface
	public String getUserName() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getString("UserName" + serverIndex, Config
				.getInstance().getCurrentContext()
				.getString(Utility.getDefaultUserNameRes(serverIndex)));
	}

	@JavascriptInterface
	public String getUserAlias() {
		return Config.getInstance().getUserAlias();
	}
	
	@JavascriptInterface
	public String getPassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getString("Password" + serverIndex, Config
				.getInstance().getCurrentContext()
				.getString(Utility.getDefaultPasswordRes(serverIndex)));
	}

	/**
	 * The key is the server index alone, for example "1", and saveNeedPassword writes the same
	 * key. An empty string means no value has been saved yet.
	 */
	@JavascriptInterface
	public String getNeedPassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getString("" + serverIndex, "");
	}

	@JavascriptInterface
	public String getGueturePassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getString("GuesturePassword" + serverIndex, "");
	}

	/**
	 * The count is stored as a string and defaults to "5" until updateCanTryTimes writes one.
	 */
	@JavascriptInterface
	public String getCanTryTimes() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getString("CanTryTimes" + serverIndex, "5");
	}

	@JavascriptInterface
	public String getLoginMode() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getString("LoginMode" + serverIndex,
				"UsernameLogin");
	}

	@JavascriptInterface
	public boolean isSavePassword() {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		return setting.getBoolean("SavePassword" + serverIndex, false);
	}

	/**
	 * Saving a username and password also sets ISLoginBySns to "false" for this server; a later
	 * successful SNS login sets it back to "true".
	 */
	@JavascriptInterface
	public void saveUserInfo(String userName, String password,
			boolean savePassword) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("UserName" + serverIndex, userName);
		editor.putString("Password" + serverIndex, password);
		editor.putBoolean("SavePassword" + serverIndex, savePassword);
		editor.putString("ISLoginBySns" + serverIndex, "false");
		editor.commit();
	}

	@JavascriptInterface
	public void saveGueturePassword(String gueturePassword) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("GuesturePassword" + serverIndex,
				gueturePassword);
		editor.commit();
	}

	@JavascriptInterface
	public void saveNeedPassword(String needPassword) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("" + serverIndex, needPassword);
		editor.commit();
	}

	/**
	 * The new count is stored first, then a value of 0 or below makes the plugin's
	 * afterMaxLoginFail run with the stored username for this server. For example, 1 is stored
	 * with no callback, while 0 is stored and triggers it. Nothing beyond the write happens when
	 * there is no plugin.
	 */
	@JavascriptInterface
	public void updateCanTryTimes(int canTryTimes) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("CanTryTimes" + serverIndex, canTryTimes + "");
		editor.commit();

		if (canTryTimes <= 0) {
			ISmartbiPlugin plugin = Config.getInstance().getPlugin();
			if (plugin != null) {
				String userName = getUserName();
				plugin.afterMaxLoginFail(userName);
			}
		}
	}
	@JavascriptInterface
	public void updateLoginMode(String loginMode) {
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(LoginViewActivity.current);
		String serverIndex = setting.getString("ServerIndex", "1");
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("LoginMode" + serverIndex,loginMode);
		editor.commit();
	}

	/**
	 * All navigation methods pass the call on to the static LoginViewActivity.current, so they
	 * rely on that field being set.
	 */
	@JavascriptInterface
	public void openMainView() {
		LoginViewActivity.current.openMainView();
	}

	@JavascriptInterface
	public void openSettings() {
		LoginViewActivity.current.openSettings();
	}

	@JavascriptInterface
	public void openAbout() {
		LoginViewActivity.current.openAbout();
	}

	@JavascriptInterface
	public void doExit() {
		LoginViewActivity.current.doExit();
	}

	@JavascriptInterface
	public String getServerUrl() {
		return Connector.getInstance().getUrl();
	}

	/**
	 * Returns the VERSION label with the version_l resource appended to it.
	 */
	@JavascriptInterface
	public String getAppVersion() {
		String text = Config.getInstance().getCurrentContext()
				.getString(R.string.VERSION);
		return text
				+ Config.getInstance().getCurrentContext()
						.getString(R.string.version_l);
	}

	/**
	 * Keeps only the part of version_d before its first space. For example, "A B" gives "A". The
	 * resource must contain a space: with none, indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	@JavascriptInterface
	public String getAppBuildTime() {
		String buildTime = Config.getInstance().getCurrentContext()
				.getString(R.string.version_d);
		buildTime = buildTime.substring(0, buildTime.indexOf(" "));
		String text = Config.getInstance().getCurrentContext()
				.getString(R.string.BULID_TIME);
		return text + buildTime;

	}

}
