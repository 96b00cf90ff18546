/*
 * Shows a spinning loading screen while a background task prepares bundled offline content and
 * decides which activity opens next. internalResume extracts offline.zip into the files directory
 * when the offline.done marker is absent or holds a different version string. It then opens the
 * offline main view, the login window or the portrait main view, based on network state, stored
 * per-server credentials and the plugin's switches. Child activities report back through
 * onActivityResult, which either rebuilds the connection and logs in again or finishes this
 * screen. Only showMainView sets mainViewLoaded, which stops onResume from rerunning the startup
 * path.
 */
package cn.com.alvevan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InvokeResult;
import cn.com.alvevan.core.LoginResult;
import cn.com.alvevan.core.StringUtil;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.plugin.ISmartbiPlugin;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
	private boolean mainViewLoaded;
	/**
	 * Created in onCreate on the main thread, so the runnables below that are posted to it touch
	 * views on that thread. Any post made before onCreate would meet a null handler.
	 */
	private Handler handler = null;
	Runnable showTextHandle = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.textViewLoading).setVisibility(View.VISIBLE);
		}
	};

	Runnable hideTextHandle = new Runnable() {
		@Override
		public void run() {
			findViewById(R.id.textViewLoading).setVisibility(View.GONE);
		}
	};

	/**
	 * Takes its context from Config rather than this activity, and is only posted when Connector
	 * reports a connect timeout.
	 */
	Runnable connectFailHandle = new Runnable() {
		public void run() {
			Toast.makeText(Config.getInstance().getCurrentContext(), "无法连接服务器，请检查网络！", Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onResume() {
		this.onResumeWithoutCheckLogin();
		// 给umeng用的
		MobclickAgent.onResume(this);
		// Each resume reruns the whole startup path, including extraction checks and login, until
		// mainViewLoaded is true.
		if (!mainViewLoaded) {
			this.internalResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 给umeng用的
		MobclickAgent.onPause(this);
	}

	private void showInputPassword() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String text = Config.getInstance().getCurrentContext().getString(R.string.PLEASE_ENTER_PWD_TEXT);

		alert.setTitle(text + "：");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// The login goes over the network, so a click on the main thread runs this again on
				// the background queue.
				if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
					final DialogInterface.OnClickListener listener = this;
					Utility.queueExecute(new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							listener.onClick(dialog, whichButton);
							return false;
						}
					});
					return;
				}
				String value = input.getText().toString();
				if (value != null) {
					Connector.getInstance().setPassword(value);
					try {
						LoginResult result = Connector.getInstance().login();
						if (result == LoginResult.SUCCEED || result == LoginResult.ALREADY) {
							File file = new File(getFilesDir(), "inputPassword");
							file.delete();
							internalResume();
							return;
						}
					} catch (IOException e) {
						showAlert(e);
					} catch (JSONException e) {
						showAlert(e);
					}

					try {
						File file = new File(getFilesDir(), "inputPassword");
						int count = 1;
						if (file.exists()) {
							BufferedReader reader = new BufferedReader(
									new FileReader(file));
							String line = reader.readLine();
							count = Integer.parseInt(line);
							count++;
							reader.close();
							if (count >= 3) {
								String pwdErrorText = Config.getInstance().getCurrentContext().getString(R.string.PWD_ERROR_TEXT);
								String pwdOverTimeText = Config.getInstance().getCurrentContext().getString(R.string.INPUT_PWD_MANAY_TIMES);
								showAlert(pwdErrorText, pwdOverTimeText);
								deleteOffline();
							}
						}
						FileWriter writer = new FileWriter(file);
						writer.write(count + "");
						writer.close();
						if (count < 3) {
							String pwdErrorText = Config.getInstance().getCurrentContext().getString(R.string.PWD_ERROR_TEXT);
							String text = Config.getInstance().getCurrentContext().getString(R.string.PLEASE_ENTER_RIGHT_PWD_TEXT);
							showAlert(pwdErrorText, text);
						}
						runAfterAlert(new Runnable() {
							@Override
							public void run() {
								showInputPassword();
							}
						});
					} catch (NumberFormatException e) {
						showAlert(e);
					} catch (FileNotFoundException e) {
						showAlert(e);
					} catch (IOException e) {
						showAlert(e);
					}
				}
			}
		});
		// 给当前页面添加一个按钮
		alert.setNegativeButton(R.string.menu_settings,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(LoadingActivity.this, SettingViewActivity.class);
						startActivity(i);
						LoadingActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					}
				});
		alert.show();
	}

	/**
	 * Removes the whole offline folder that internalResume fills. The next internalResume finds no
	 * offline.done marker, so it extracts the archive again.
	 */
	protected void deleteOffline() {
		deleteFile(new File(getFilesDir(), "offline"));
	}

	/**
	 * Deletes depth first, because a directory only deletes once it is empty. listFiles returns
	 * null for a plain file or a missing path, so then only the delete runs. Failures are not
	 * reported.
	 */
	private void deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();

	}

	protected void internalResume() {
		// Runs on the background queue because it reads files and goes over the network. Each
		// outcome starts at most one child activity with CODE_REQUEST, so its result comes back to
		// onActivityResult.
		Utility.queueExecute(new Callable<Boolean>() {
			@SuppressWarnings("deprecation")
			@Override
			public Boolean call() throws Exception {
				ISmartbiPlugin plugin = Config.getInstance().getPlugin();
				// With no plugin, offline support and auto-login both default to on.
				boolean needOffineFunc = true;
				if (plugin != null) {
					needOffineFunc = plugin.needOffineFunc();
				}
				if (needOffineFunc) {
					try {
						File dir = new File(Utility.getFilesDir(), "offline");
						if (!dir.exists()) {
							dir.mkdir();
						}
						File tempFile = new File(Utility.getFilesDir(),"offline/offline.done");
						if (!tempFile.exists()) {
							unzipOffline();
						} else {
							FileInputStream fis = new FileInputStream(tempFile);
							// Reads the whole marker in one go and compares it to the version_d
							// resource with no trimming. Any difference, even a trailing newline,
							// triggers a fresh extraction over the existing files.
							byte[] buffer = new byte[fis.available()];
							fis.read(buffer);
							String lastGuideVersion = new String(buffer);
							fis.close();
							String version =  getString(R.string.version_d);
							if (!version.equals(lastGuideVersion)) {
								unzipOffline();
							}
						}
					} catch (FileNotFoundException e) {
						// A marker that vanishes between the exists check and the open also lands
						// here. An IOException thrown by this unzip is not caught, so it leaves
						// call() and the activity choice below is skipped.
						unzipOffline();
					} catch (Exception e) {
						// Any other failure is only logged, and startup goes on with whatever
						// offline files are already there.
						e.printStackTrace();
					}
				}

				Log.i("smartbi", "loading activity : begin unzip");
				// These two extractions run whether or not the plugin wants offline support.
				LoginViewActivity.unzipLogin();
				MainViewPortraitWebActivity.unzipOffline();
				// On a connect timeout the toast is the only outcome and no activity starts. The
				// user stays on this screen until the next resume.
				if (Connector.getInstance().isConnectTimeout()) {
					Utility.post(new Runnable() {
						@Override
						public void run() {
							handler.post(connectFailHandle);

						}
					});
					return false;
				}
				// Branch taken when checkNetWorkStatus is false. Here the login decides between the
				// offline main view and the login window; any other result starts no activity.
				if (!Connector.checkNetWorkStatus()) {
					LoginResult result = Connector.getInstance().loginByUserNameAndPassword();
					if (result == LoginResult.OFFLINE && needOffineFunc) {
						Intent i = new Intent(LoadingActivity.this,MainViewPortraitWebActivity.class);
						startActivityForResult(i, Constants.CODE_REQUEST);
					} else if (result == LoginResult.NEEDLOGINWINDOW) {
						Intent i = new Intent(LoadingActivity.this,LoginViewActivity.class);
						startActivityForResult(i, Constants.CODE_REQUEST);
					}
				} else {
					// 是否需要自动登录，如果不需要，直接登录界面
					boolean needAutoLogin = true;
					if (plugin != null) {
						needAutoLogin = plugin.needAutoLogin();
					}

					if (needAutoLogin) {
						// 1、得到当前所选服务器
						SharedPreferences setting = PreferenceManager
								.getDefaultSharedPreferences(LoadingActivity.this);
						// Every setting key carries the server index as a suffix. With index "2"
						// the values come from ServerAddr2, UserName2 and Password2. When a key is
						// absent, the default is the string resource that Utility picks for that
						// index.
						String serverIndex = setting.getString("ServerIndex","1");
						String serverAddr = setting.getString("ServerAddr"+ serverIndex, Config.getInstance().
												getCurrentContext().getString(Utility.getDefaultServerRes(serverIndex)));
						// 2、得到当前所选服务器的用户名和密码及服务器其他信息
						String userName = setting.getString("UserName"+ serverIndex, Config.getInstance().
												getCurrentContext().getString(Utility.getDefaultUserNameRes(serverIndex)));
						String password = setting.getString("Password"+ serverIndex, Config.getInstance().
												getCurrentContext().getString(Utility.getDefaultPasswordRes(serverIndex)));
						// Stays FAIL when any field is empty or login throws, which falls through
						// to the login window, told not to try the same credentials again.
						LoginResult result = LoginResult.FAIL;
						if (!StringUtil.isNullOrEmpty(serverAddr)
								&& !StringUtil.isNullOrEmpty(userName)
								&& !StringUtil.isNullOrEmpty(password)) {
							try {
								// 以这个用户登录
								result = Connector.getInstance().login(userName, password);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (result != LoginResult.SUCCEED
								&& result != LoginResult.ALREADY) {
							Intent i = new Intent(LoadingActivity.this,LoginViewActivity.class);
							i.putExtra("autoLogin", false);
							startActivityForResult(i, Constants.CODE_REQUEST);
						} else {
							if(Connector.getInstance().isConnected()){
								InvokeResult ret = Connector.getInstance().remoteInvoke("UserService",
										"isNeedEnforceChangePassword", new String[] { userName });
								// When a password change is enforced, the session is closed and
								// only the login window opens.
								if (ret != null && ret.isSucceed() && Boolean.parseBoolean(ret.getResult().toString())) {
									Connector.getInstance().close();
									Intent i = new Intent(LoadingActivity.this,LoginViewActivity.class);
									startActivityForResult(i, Constants.CODE_REQUEST);
									return false;
								}
							}
							// This route does not set mainViewLoaded, unlike showMainView.
							Intent i = new Intent(LoadingActivity.this,MainViewPortraitWebActivity.class);
							startActivityForResult(i, Constants.CODE_REQUEST);
						}
					} else {
						Intent i = new Intent(LoadingActivity.this,LoginViewActivity.class);
						startActivityForResult(i, Constants.CODE_REQUEST);
					}
				}
				Log.i("smartbi", "loading activity : end unzip");
				return false;
			}
		});
	}

	/**
	 * Callers run this on the background queue. Text visibility is changed through handler, so
	 * those view updates happen on the main thread.
	 */
	private void unzipOffline() throws IOException {
		InputStream is = null;
		try{
			is = this.getAssets().open("offline.zip");
			}catch(Exception ex) 
			{ 
				// When the asset is missing, nothing is shown and no marker is written, so the
				// next internalResume tries again.
				return;
			} 
		Utility.post(new Runnable() {
			@Override
			public void run() {
				handler.post(showTextHandle);
			}
		});
		ZipInputStream zis = new ZipInputStream(is);
		File dir = Utility.getFilesDir();
		if (!dir.exists()) {
			dir.mkdir();
		}
		unzip(zis, dir);
		zis.close();
		// The marker is written only after every entry has been extracted. An extraction cut short
		// by an exception leaves no marker, so it is retried later. FileOutputStream replaces the
		// empty file that createNewFile made with the version text.
		File tempFile = new File(Utility.getFilesDir(), "offline/offline.done");
		tempFile.createNewFile();
		String version = getString(R.string.version_d);
		FileOutputStream fos = new FileOutputStream(tempFile);
		fos.write(version.getBytes());
		fos.close();
		Utility.post(new Runnable() {
			@Override
			public void run() {
				handler.post(hideTextHandle);
			}
		});
	}

	/**
	 * Streams every entry from the shared 4096-byte buffer. read returns -1 at the end of each
	 * entry, which ends that entry's inner loop without ending the archive.
	 */
	private void unzip(ZipInputStream zin, File outpath)
			throws IOException, FileNotFoundException {
		outpath.mkdirs();
		String outRoot = outpath.getCanonicalPath();
		ZipEntry entry;

		entry = zin.getNextEntry();

		byte[] buffer = new byte[4096];
		while (entry != null) {
			// Any entry whose name contains this text is not written to disk; it is parsed as a
			// JSON array of offline pages instead. Before each object is added, any entry with the
			// same id and alias is deleted, so extracting again replaces pages rather than
			// duplicating them.
			if (entry.getName().indexOf("offlinepagelist.json") != -1) {
				int readed;
				OutputStream os = new ByteArrayOutputStream();
				while ((readed = zin.read(buffer)) >= 0) {
					os.write(buffer, 0, readed);
				}
				String content = os.toString();
				try {
					JSONArray offlineList = new JSONArray(content);
					for (int i = 0; i < offlineList.length(); i++) {
						JSONObject obj = offlineList.getJSONObject(i);
						Config.getInstance().deleteSameNameOffline(
								obj.getString("id"),
								obj.getString("alias"));
						Config.getInstance().addOffline(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				os.close();
			} else {
				// Directory entries are skipped because each file entry creates its own parent
				// directories.
				if (!entry.getName().endsWith("/")) {
					String fileName = outRoot + "/" + entry.getName();
					File file = new File(fileName);
					file.getParentFile().mkdirs();
					OutputStream os = new BufferedOutputStream(
							new FileOutputStream(file));

					int readed;
					while ((readed = zin.read(buffer)) >= 0) {
						os.write(buffer, 0, readed);
					}
					os.close();
				}
			}

			entry = zin.getNextEntry();
		}
		zin.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Plugin logging starts before the orientation and layout steps.
		ISmartbiPlugin plugin = Config.getInstance().getPlugin();
		if (plugin != null) {
			plugin.startLogToFile();
		}

		if (!Utility.isPortrait(this)) {
			// Locks the screen to portrait when it is not already portrait, which may restart the
			// activity before the rest of onCreate matters.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		this.setContentView(R.layout.loading);
		handler = new Handler();
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading);

		this.findViewById(R.id.imageViewLoading).startAnimation(anim);

		// Connector is initialised here, before onResume queues internalResume, which relies on
		// Connector.getInstance.
		Connector.init(this.getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loading, menu);
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A result code of -2 means the child asked for a reconnect: Connector is rebuilt, then
		// login runs again, on the background queue as it goes over the network. Any other result
		// closes this screen with RESULT_OK and clears pending alerts.
		if (resultCode == Constants.CODE_EXIT_RESTART) {
			if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
				Utility.queueExecute(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						onActivityResult(requestCode, resultCode, data);
						return false;
					}
				});
				return;
			}
			Connector.getInstance().close();
			// Reinitialised with this activity as context, whereas onCreate uses the application
			// context.
			Connector.init(this);
			try {
				LoginResult result = Connector.getInstance().loginByUserNameAndPassword();
				// NEEDLOGINWINDOW opens the login window; every other result but FAIL, including
				// OFFLINE, opens the main view.
				if (result == LoginResult.NEEDLOGINWINDOW) {
					startActivityForResult(new Intent(LoadingActivity.this, LoginViewActivity.class), Constants.CODE_REQUEST);
				} else if (result != LoginResult.FAIL) {
					showMainView();
				} else if (!Connector.getInstance().isPreventAlert()) {
					String errorText = Config.getInstance().getCurrentContext().getString(R.string.ERROR_TEXT);
					String loginFailText = Config.getInstance().getCurrentContext().getString(R.string.LOGIN_FAIL_TEXT);

					showAlert(errorText, loginFailText);

				}
			} catch (IOException e) {
				// After a network or parse error, the main view still opens once the alert is
				// dismissed.
				showAlert(e);
				runAfterAlert(new Runnable() {
					@Override
					public void run() {
						showMainView();
					}
				});
			} catch (JSONException e) {

				showAlert(e);
				runAfterAlert(new Runnable() {
					@Override
					public void run() {
						showMainView();
					}
				});
			}
		} else {
			// showingAlert and alerts come from the base class. Clearing them drops any alert
			// still queued for a screen that is closing.
			setResult(RESULT_OK);
			showingAlert = false;
			if (alerts != null) {
				alerts.clear();
			}
			finish();
		}
	}

	private void showMainView() {
		// Set before the child starts, so onResume on return skips internalResume and does not
		// repeat the startup path.
		mainViewLoaded = true;
		Intent i = new Intent(LoadingActivity.this,MainViewPortraitWebActivity.class);
		startActivityForResult(i, Constants.CODE_REQUEST);
	}
}
