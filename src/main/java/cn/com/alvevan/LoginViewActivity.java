/*
 * Runs the login screen. onCreate loads a locally unpacked HTML login page into a WebView with a
 * JavaScript bridge. onResume may then replay a saved login on Utility's background queue and, on
 * success, open the portrait web main view. The saved settings live in default shared preferences,
 * under keys that end with the selected server index. loginType and needAutoLogin carry state from
 * onCreate or onActivityResult into the next onResume. An optional plugin from Config can veto
 * auto login, take over the unpacking of the login page and change how openMainView picks a
 * screen; unzipLogin and unzipLoginStub copy the bundled page from assets into app file storage.
 */
package cn.com.alvevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InvokeResult;
import cn.com.alvevan.core.LoginResult;
import cn.com.alvevan.core.SNSManager;
import cn.com.alvevan.core.StringUtil;
import cn.com.alvevan.core.UserService;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.plugin.ISmartbiPlugin;

import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * 登录页面
 *
 */
public final class LoginViewActivity extends Activity
{

    /**
     * Static handle to the most recently created login screen; openMainView finishes the activity
     * through it when the plugin names a go-back page other than homePage.
     */
    public static LoginViewActivity current = null;

    /**
     * Set in onCreate, or forced on in onResume by a switch-account loginType; the queued login
     * resets it to false after one attempt.
     */
    private boolean needAutoLogin = false;
    /**
     * Holds "", switchToDemoAccount or switchToPersonalAccount, read from the key_login_type extra
     * of the starting intent or of a returned result.
     */
    private String  loginType     = "";

    private Tencent  mTencent        = null;
    private ProgressDialog progressDialog = null;

    public LoginViewActivity()
    {
        // Runs at construction, before any lifecycle callback of this activity.
        Utility.initHandler();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WebView webView = (WebView) findViewById(R.id.webView);
        // The page is hidden while the auto login decides whether to leave this screen; every
        // branch below, including every path through the queued login, makes it visible again.
        webView.setVisibility(View.INVISIBLE);

        MobclickAgent.onResume(this);
        // The queued login reads this context back through Config to resolve default resource
        // strings, so it must be set before the queue runs.
        Config.getInstance().setCurrentContext(this);

        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if (plugin != null)
        {
            plugin.setShowLoginViewFlag("true");
        }

        // A switch-account request forces a login even when onCreate turned auto login off, for
        // example because of an autoLogin extra.
        if ("switchToDemoAccount".equals(loginType) || "switchToPersonalAccount".equals(loginType))
        {
            needAutoLogin = true;
        }
        if (needAutoLogin)
        {
            // The login and remote calls run on Utility's queue; every view change inside goes
            // back through Utility.post.
            Utility.queueExecute(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception
                {
                    SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(LoginViewActivity.this);
                    // ServerIndex picks the stored server profile and defaults to 1. For index 2
                    // the code reads ServerAddr2, UserName2 and Password2, each falling back to
                    // the default resource Utility gives for that index.
                    String serverIndex = setting.getString("ServerIndex", "1");
                    String serverAddr = setting.getString("ServerAddr" + serverIndex, Config.getInstance().getCurrentContext()
                            .getString(Utility.getDefaultServerRes(serverIndex)));
                    String userName = setting.getString("UserName" + serverIndex, Config.getInstance().getCurrentContext()
                            .getString(Utility.getDefaultUserNameRes(serverIndex)));
                    String password = setting.getString("Password" + serverIndex, Config.getInstance().getCurrentContext()
                            .getString(Utility.getDefaultPasswordRes(serverIndex)));
                    String isLoginBySNS = setting.getString("ISLoginBySns" + serverIndex, "false");//是否通过SNS方式登录
                    // The demo switch replaces the stored credentials and forces a password login,
                    // even for a profile saved as a third-party login.
                    if ("switchToDemoAccount".equals(loginType))
                    {
                        userName = "demo";
                        password = "DEMO_PASSWORD_PLACEHOLDER";
                        isLoginBySNS = "false";
                    }

                    // Stays FAIL when a required field is empty or the login throws; those
                    // exceptions are only printed.
                    LoginResult result = LoginResult.FAIL;
                    if ("true".equals(isLoginBySNS))//三方登录
                    {
                        // A third-party login needs address, user id and user name; the alias is
                        // passed through even when empty.
                        String userIdSNS = setting.getString("UserIDSNS" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultUserNameRes(serverIndex)));
                        String userNameSNS = setting.getString("UserNameSNS" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultUserNameRes(serverIndex)));
                        String userAliaseSNS = setting.getString("UserAliaseSNS" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultPasswordRes(serverIndex)));
                        if (!StringUtil.isNullOrEmpty(serverAddr) && !StringUtil.isNullOrEmpty(userIdSNS) && !StringUtil.isNullOrEmpty(userNameSNS))
                        {
                            try
                            {
                                result = Connector.getInstance().login(userIdSNS, userNameSNS, userAliaseSNS);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // A password login is tried only when address, user name and password are
                        // all non-empty.
                        if (!StringUtil.isNullOrEmpty(serverAddr) && !StringUtil.isNullOrEmpty(userName) && !StringUtil.isNullOrEmpty(password))
                        {
	                        try
	                        {
	                           result = Connector.getInstance().login(userName, password);
	                        }
	                        catch (IOException e)
	                        {
	                            e.printStackTrace();
	                        }
	                        catch (JSONException e)
	                        {
	                            e.printStackTrace();
	                        }
                        }
                    }

                    // Cleared before the result is checked, so a later resume repeats the login
                    // only if a new intent or onActivityResult sets them again.
                    loginType = "";
                    needAutoLogin = false;
                    // ALREADY counts as success, so an existing session also leads to the main
                    // view.
                    if (result == LoginResult.SUCCEED || result == LoginResult.ALREADY)
                    {
                        if (Connector.getInstance().isConnected())
                        {
                            // Asks the server whether this user must change the password. The
                            // result's string form is read with Boolean.parseBoolean, so only a
                            // case-insensitive "true" keeps the user here.
                            InvokeResult ret = Connector.getInstance().remoteInvoke("UserService", "isNeedEnforceChangePassword", new String[] { userName });
                            if (ret != null && ret.isSucceed() && Boolean.parseBoolean(ret.getResult().toString()))
                            {
                                // Returning here skips opening the main view; the login page is
                                // shown while the server demands a password change for this user.
                                Utility.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        findViewById(R.id.webView).setVisibility(View.VISIBLE);
                                    }
                                });
                                return true;
                            }
                        }

                        // Opens the portrait web main view without a transition; its result
                        // returns through onActivityResult.
                        Utility.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                Intent i = new Intent(LoginViewActivity.this, MainViewPortraitWebActivity.class);
                                LoginViewActivity.this.startActivityForResult(i, Constants.CODE_REQUEST);
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                    // Reached both after a failed login and after the main view was started, so
                    // the page is visible when the user comes back.
                    Utility.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            findViewById(R.id.webView).setVisibility(View.VISIBLE);
                        }
                    });
                    return true;
                }
            });
        }
        else
        {
            // Without auto login the page is shown at once.
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        // Paired with the add in onCreate, so doExit does not walk over a destroyed activity.
        Utility.activities.remove(this);
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers this screen in the shared list that doExit finishes one by one.
        Utility.activities.add(this);
        current = LoginViewActivity.this;
        if (!Utility.isPortrait(this))
        {
            // Asks for sensor-chosen portrait when the screen is not already portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        SNSManager.sharedSNSManager().initWXApi(this);
        Config.getInstance().setCurrentContext(this);

        setContentView(R.layout.loginview);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Load errors are only logged. When a URL ending in mobilelogin.html finishes loading, the
        // plugin gets its hook.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.e("Smartbi", description);
            }

            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if (url.endsWith("mobilelogin.html"))
                {
                    ISmartbiPlugin plugin = Config.getInstance().getPlugin();
                    if (plugin != null)
                    {
                        plugin.afterLoginWebViewFinished();
                    }
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Initialised ahead of the network check below and of any login queued in onResume.
        Connector.init(this);

        // Exposes UserService to the page's JavaScript under the name userService.
        // searchBoxJavaBridge_ is an interface that older platform WebViews add on their own, and
        // it is removed here.
        webView.addJavascriptInterface(new UserService(), "userService");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if (plugin != null)
        {
            plugin.addWebViewJavascriptInterface();
        }
        File dir = new File(getFilesDir(), "loginhtml");
        // The page is read as a file URL from the files directory, the same root unzipLoginStub
        // extracts into.
        File index = new File(getFilesDir(), "loginhtml/mobilelogin.html");
        try
        {
            webView.loadUrl(index.toURI().toURL().toString());
        }
        catch (MalformedURLException e)
        {
            Toast.makeText(LoginViewActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Auto login is wanted only while the network is up, and the plugin then has the final
        // say. Any autoLogin extra turns it off whatever its value, because only the key's
        // presence is checked.
        if (Connector.checkNetWorkStatus())
        {
            needAutoLogin = true;
            plugin = Config.getInstance().getPlugin();
            if (plugin != null)
            {
                needAutoLogin = plugin.needAutoLogin();
            }
        }
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("autoLogin"))
        {
            needAutoLogin = false;
        }

        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("key_login_type"))
        {
            loginType = this.getIntent().getExtras().getString("key_login_type");
        }

        // The plugin is told the login view exists and is showing.
        plugin = Config.getInstance().getPlugin();
        if (plugin != null)
        {
            plugin.onCreateLoginViewActivity();
            plugin.setShowLoginViewFlag("true");
        }
    }

    /**
     * Showing restarts the spin animation on each call; hiding sets the overlay to GONE.
     */
    public void showOrHideLoading(boolean isShow)
    {
        LinearLayout webViewLoadingBackground = (LinearLayout) findViewById(R.id.webViewLoadingBackground);
        if (isShow)
        {
            webViewLoadingBackground.setVisibility(View.VISIBLE);
            Animation circle_anim = AnimationUtils.loadAnimation(this, R.anim.loading);
            View loading = findViewById(R.id.imageViewLoading);
            loading.startAnimation(circle_anim);
        }
        else
        {
            webViewLoadingBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for the settings, about and exit items, leaving other ids to the caller.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;
        switch (item.getItemId())
        {
        case R.id.menu_settings:
            openSettings();
            done = true;
            break;
        case R.id.menu_about:
            openAbout();
            done = true;
            break;
        case R.id.menu_exit:
            doExit();
            done = true;
            break;
        default:
            break;
        }
        return done;
    }

    public void openSettings()
    {
        Intent i = new Intent(this, SettingViewActivity.class);
        // Passes the saved orientation, or the config default when none is saved, to the settings
        // screen.
        String screenOrientation = PreferenceManager.getDefaultSharedPreferences(this).getString("screenOrientation", Config.getInstance().getDefaultOrientation());
        i.putExtra("screenOrientation", screenOrientation);
        this.startActivityForResult(i, Constants.CODE_REQUEST);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void openAbout()
    {
        Intent about = new Intent(this, AboutViewActivity.class);
        startActivity(about);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Closes the connector, finishes this and every registered activity, then kills the process,
     * so nothing placed after a call to this method runs.
     */
    public void doExit()
    {
        if (Connector.getInstance() != null)
        {
            Connector.getInstance().close();
        }
        this.finish();
        for (Activity activity : Utility.activities)
        {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to the home screen instead of finishing, so the login screen stays in its
        // task.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * A switch-account result only records the requested login type; the onResume that follows
     * forces an auto login with it. Any other result refreshes and re-inits the connector, unpacks
     * the login page again and reloads it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 结果码 -3：切换登录账号
        if (resultCode == Constants.CODE_SWICH_ACCOUNT)
        {
            if (data.getExtras() != null && data.getExtras().containsKey("key_login_type"))
            {
                loginType = data.getExtras().getString("key_login_type");
            }
        }
        else
        {
            Connector instance = Connector.getInstance();
            if (instance != null)
            {
                instance.refresh();
            }

            Connector.init(LoginViewActivity.this);
            WebView webView = (WebView) findViewById(R.id.webView);
            // Runs before the timeout check, so the files are renewed even when the page is not
            // reloaded.
            LoginViewActivity.unzipLogin();

            // On a connection timeout only a toast is shown; the page is not reloaded and the
            // result is not forwarded to SNSManager.
            if (Connector.getInstance().isConnectTimeout())
            {
                Toast.makeText(LoginViewActivity.this, "无法连接服务器，请检查网络！", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The offline bundle of the main view is unpacked alongside the login page.
                MainViewPortraitWebActivity.unzipOffline();
                File index = new File(getFilesDir(), "loginhtml/mobilelogin.html");
                try
                {
                    // LOAD_NO_CACHE together with clearCache
                    // makes sure the page just unpacked is read rather than an older copy.
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webView.clearCache(true);
                    webView.destroyDrawingCache();
                    webView.loadUrl(index.toURI().toURL().toString());
                }
                catch (MalformedURLException e)
                {
                    Toast.makeText(LoginViewActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Calls the page's restoreUserInfo function after the reload request.
                webView.loadUrl("javascript:restoreUserInfo()");

                // Forwarded to SNSManager only on this non-timeout path.
                SNSManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * If the loginhtml folder is missing, the bundled archive is extracted first. The plugin may
     * then take over: only when its onUnzipLogin returns true is the archive not extracted again.
     * With no plugin, it is extracted on every call.
     */
    public static void unzipLogin()
    {
        final Context context = Config.getInstance().getCurrentContext();
        File dir = new File(context.getFileStreamPath(""), "loginhtml");
        if (!dir.exists())
        {
            unzipLoginStub();
        }

        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if (plugin != null)
        {
            if (plugin.onUnzipLogin())
            {
                return;
            }
        }
        unzipLoginStub();
    }

    public static void unzipLoginStub()
    {
        final Context context = Config.getInstance().getCurrentContext();

        InputStream zip;
        try
        {
            // Uses the TW archive when the current locale's country is TW, otherwise the default
            // archive. If either asset cannot be opened, the method returns without extracting.
            boolean isTW = context.getResources().getConfiguration().locale.getCountry().equals("TW");
            if (isTW)
            {
                zip = context.getAssets().open("loginhtml_TW.zip");
            }
            else
            {
                zip = context.getAssets().open("loginhtml.zip");
            }
        }
        catch (Exception e)
        {
            return;
        }

        ZipInputStream zin = new ZipInputStream(zip);
        try
        {
            // Extracts into the files directory, the root from which onCreate and onActivityResult
            // load loginhtml/mobilelogin.html.
            File dir = context.getFileStreamPath("");
            Utility.unzip(zin, dir);
        }
        catch (final IOException e)
        {
            // The splash unpacks on its background queue, where no toast can be made.
            Utility.post(new Runnable() {
                @Override
                public void run()
                {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        finally
        {
            try
            {
                // Closing the zip stream closes the asset stream under it; an error while closing
                // is ignored.
                zin.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    public void openMainView()
    {

        // SENSOR compares the current display's width and height, so 1080 by 1920 gives portrait.
        // PORTRAIT forces portrait, and any other saved value means landscape.
        boolean isPortrait = false;
        String screenOrientationPreValue = PreferenceManager.getDefaultSharedPreferences(this).getString("screenOrientation", "SENSOR");
        if (screenOrientationPreValue.equals("SENSOR"))
        {
            Display defaultDisplay = ((WindowManager) LoginViewActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int cx = defaultDisplay.getWidth();
            int cy = defaultDisplay.getHeight();
            isPortrait = cx < cy;
        }
        else if (screenOrientationPreValue.equals("PORTRAIT"))
        {
            isPortrait = true;
        }

        // With the plugin flag set, a screen opens only while the network is up. Landscape then
        // opens MainViewActivity, and portrait follows the plugin's go-back page: homePage opens
        // the portrait web view, any other page finishes the current login screen. Without network
        // nothing happens.
        boolean needChangeOpenMainViewWay = false;
        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if (plugin != null)
        {
            needChangeOpenMainViewWay = plugin.needChangeOpenMainViewWay();
        }

        if (!isPortrait)
        {
            if (!needChangeOpenMainViewWay || (needChangeOpenMainViewWay && Connector.checkNetWorkStatus()))
            {
                Intent i = new Intent(LoginViewActivity.this, MainViewActivity.class);
                LoginViewActivity.this.startActivityForResult(i, Constants.CODE_REQUEST);
            }
        }
        else
        {
            if (!needChangeOpenMainViewWay)
            {
                Intent i = new Intent(LoginViewActivity.this, MainViewPortraitWebActivity.class);
                LoginViewActivity.this.startActivityForResult(i, Constants.CODE_REQUEST);
            }
            else if (Connector.checkNetWorkStatus())
            {
                String goBackPage = "homePage";
                if (plugin != null)
                {
                    goBackPage = plugin.getGoBackPage();
                }
                if (goBackPage.equals("homePage"))
                {
                    Intent i = new Intent(LoginViewActivity.this, MainViewPortraitWebActivity.class);
                    LoginViewActivity.this.startActivityForResult(i, Constants.CODE_REQUEST);
                }
                else
                {
                    current.finish();
                }
            }
        }
    }

    public void showProgressDialog()
    {
        // Indeterminate dialog titled "please wait" with a loading message. It is stored so
        // hideProgressDialog can dismiss it.
        progressDialog = ProgressDialog.show(LoginViewActivity.this, "请稍等...", "获取数据中...",true);
    }

    public void hideProgressDialog()
    {
        // Dismisses the dialog stored by showProgressDialog, so a show call must come first.
        progressDialog.dismiss();
    }
}
