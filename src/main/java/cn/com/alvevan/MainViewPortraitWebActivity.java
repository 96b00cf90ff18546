/*
 * Shows a portrait-only WebView that loads an HTML shell unpacked into the app's files dir, or a
 * server main page, and gives its scripts a Java bridge. onCreate sets up the web clients and
 * copies the connector's session cookie into the WebView. It also schedules background work: tab
 * caching, and an app update check whose result reaches mHandler, which shows the update dialog.
 * The inner JsUtil class lets page scripts read connection state, make remote calls with a
 * database cache, download offline pages and images, and exit or switch accounts. Back presses go
 * to the page first, and many bridge methods reuse the single task field for their delayed work.
 */
package cn.com.alvevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.com.alvevan.core.AIUtility;
import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.DatabaseHelper;
import cn.com.alvevan.core.NoopUtility;
import cn.com.alvevan.core.StringUtil;
import cn.com.alvevan.core.Utility;
import cn.com.alvevan.plugin.ISmartbiPlugin;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout's WebView has id portraitweb, and each method that needs it looks it up again with
 * findViewById instead of keeping it in a field.
 */
public class MainViewPortraitWebActivity extends BaseActivity {
    /**
     * Becomes true after the first progress callback that has a plugin, so the plugin's loading
     * animation starts only once. It is never reset.
     */
    private boolean hasStartAnimation = false;
    /**
     * Set on the first finished page load, but only when a plugin exists. It limits
     * stopLoadingAnimation to one call, and in onResume it gates the plugin's JS update check.
     */
    private boolean homePageloaded = false;
    /**
     * Unregistered in onDestroy only when it is non-null.
     */
    private ContentObserver contentObserver;

    /**
     * The no-argument Handler binds to the thread that constructs the activity, so the background
     * update check can post here and the dialog is built on that thread. msg.obj must be the
     * update URL as a String.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //如果更新地址不为空，则认为需要更新APP
            final String updateUrl = (String)msg.obj;
            if (!StringUtil.isNullOrEmpty(updateUrl)) {
                String text1 = Config.getInstance().getCurrentContext().getString(R.string.VERSION_UPDATE_TEXT);
                String text2 = Config.getInstance().getCurrentContext().getString(R.string.FOUND_NEW_VERSION_NEED_UPDATE);
                String text3 = Config.getInstance().getCurrentContext().getString(R.string.YES_TEXT);
                String text4 = Config.getInstance().getCurrentContext().getString(R.string.NO_TEXT);

                new AlertDialog.Builder(MainViewPortraitWebActivity.this).setIcon(
                        android.R.drawable.ic_dialog_info).setTitle(text1)
                        .setMessage(text2)
                        .setPositiveButton(text3,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        Uri uri;
                                        // startsWith("http") matches both http and https, so a
                                        // full URL is used as it is. A relative value such as
                                        // "app/new.apk" becomes the connector URL plus
                                        // "/vision/app/new.apk".
                                        if (updateUrl.startsWith("http")) {
                                            uri = Uri
                                                    .parse(updateUrl);
                                        } else {
                                            uri = Uri
                                                    .parse(Connector.getInstance().getUrl() + "/vision/" + updateUrl);
                                        }

                                        // ACTION_VIEW hands the URI to whichever installed app
                                        // handles it. This activity does nothing further with the
                                        // download.
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton(text4,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        // Nothing is stored on refusal, so the next update check
                                        // in onCreate offers the dialog again.
                                        dialog.cancel();
                                    }
                                }).show();
            }
        }
    };

    /**
     * Resets the flag that onBackPressed sets. Nothing in this class clears it otherwise, so it
     * stays true until this method is called.
     */
    public void clearBackPressed() {
        backPressed = false;
    }

    /**
     * Package-visible, and set to true on each back press that is not treated as an exit.
     */
    boolean backPressed = false;

    public boolean isBackPressed() {
        return backPressed;
    }

    /**
     * The page's answer to the latest back press, written from script through JsUtil.setReturn.
     * null means the page has not answered, which the 500 ms timer task checks on the timer
     * thread.
     */
    private String jsReturnValue;

    public void setJsReturnValue(String jsReturnValue) {
        this.jsReturnValue = jsReturnValue;
    }

    /**
     * Example: a first press at t=0 clears the answer, runs the page's handleBackClick and
     * schedules a check at 500 ms. If the page has not answered by then, the toast appears and
     * lastExitTime is about 500. A second press at t=1800 gives 1800-500=1300, which is under
     * 2000, so the app exits.
     */
    @Override
    public void onBackPressed() {
        // lastExitTime starts at 0, so the first press always takes the else branch. The 2 s
        // window is counted from when the toast was shown, not from the earlier press.
        if (System.currentTimeMillis() - lastExitTime < 2000) {
            doExit();
        } else {
            // Cleared before the script runs, so an answer left over from an earlier press cannot
            // suppress this press's toast.
            jsReturnValue = null;
            backPressed = true;

            WebView web = (WebView) findViewById(R.id.portraitweb);
            // Stored in the shared task field so that setReturn can cancel it. A bridge method
            // that schedules another task before the page answers replaces this reference.
            task = new TimerTask() {
                @Override
                public void run() {
                    if (jsReturnValue == null) {
                        // The toast and the timestamp update go through Utility.post instead of
                        // running directly on the timer thread.
                        Utility.post(new Runnable() {
                            @Override
                            public void run() {
                                String text = Config.getInstance().getCurrentContext().getString(R.string.PRESS_AGAIN_EXIT_APP);
                                Toast.makeText(
                                        MainViewPortraitWebActivity.this.getApplicationContext(),
                                        text, Toast.LENGTH_SHORT).show();
                                lastExitTime = System.currentTimeMillis();
                            }
                        });
                    }
                }
            };
            // The page has 500 ms to call setReturn with a non-null value and claim the press.
            Utility.getTimer().schedule(task, 500);
            // The page must define handleBackClick. If it does not, or never answers, only the
            // toast and double-press path applies.
            web.loadUrl("javascript:handleBackClick()");
        }
    }

    /**
     * One slot shared by onBackPressed and most JsUtil methods. It always holds the most recently
     * scheduled task, and only that one can be cancelled through it.
     */
    private TimerTask task;
    private long lastExitTime = 0;

    /**
     * Closes the connection and finishes this activity and every activity in Utility.activities,
     * then kills the process. Nothing placed after this call runs.
     */
    private void doExit() {
        if (Connector.getInstance() != null) {
            Connector.getInstance().close();
        }
        finish();
        for(Activity activity : Utility.activities){
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Without a live connection the app exits at once through doExit. With one, a confirmation
     * dialog is shown, and Yes logs the user out instead of killing the process.
     */
    private void showExitDialog() {
        if (!Connector.getInstance().isConnected()) {
            doExit();
        } else {
            String text1 = Config.getInstance().getCurrentContext().getString(R.string.PLEASE_CONFIRM_TEXT);
            String text2 = Config.getInstance().getCurrentContext().getString(R.string.IS_EXIT);
            String text3 = Config.getInstance().getCurrentContext().getString(R.string.YES_TEXT);
            String text4 = Config.getInstance().getCurrentContext().getString(R.string.NO_TEXT);
            new AlertDialog.Builder(this).setIcon(
                    android.R.drawable.ic_dialog_info).setTitle(text1)
                    .setMessage(text2)
                    .setPositiveButton(text3,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    SharedPreferences setting = PreferenceManager
                                            .getDefaultSharedPreferences(MainViewPortraitWebActivity.this);
                                    SharedPreferences.Editor editor = setting.edit();
                                    // Credentials are stored per server slot. With no saved
                                    // ServerIndex the slot is "1", so keys such as "UserID1" and
                                    // "Password1" are blanked. They are set to empty strings, not
                                    // removed.
                                    String serverIndex = setting.getString(
                                            "ServerIndex", "1");
                                    editor.putString("UserIDSNS" + serverIndex, "");
                                    editor.putString("UserNameSNS" + serverIndex, "");
                                    editor.putString("UserAliaseSNS" + serverIndex, "");
                                    editor.putString("UserID" + serverIndex, "");
                                    editor.putString("Password" + serverIndex, "");
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk asynchronously.
                                    editor.apply();

                                    Connector.getInstance().close();
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                    Intent i;
                                    ISmartbiPlugin plugin = Config.getInstance().getPlugin();
                                    if (plugin != null) {
                                        plugin.doProjectExit();
                                    }

                                    // The login screen is opened only if none is already tracked
                                    // in Utility.activities, so a second one is not stacked over
                                    // an existing one.
                                    boolean hasLoginActivity = false;
                                    for(Activity activity : Utility.activities){
                                        if(activity instanceof LoginViewActivity){
                                            hasLoginActivity = true;
                                            break;
                                        }
                                    }
                                    if(!hasLoginActivity){
                                        i = new Intent(
                                                MainViewPortraitWebActivity.this,
                                                LoginViewActivity.class);
                                        i.putExtra("autoLogin", false);
                                        startActivityForResult(i, Constants.CODE_REQUEST);
                                    }
                                }
                            })
                    .setNegativeButton(text4,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            }).show();
        }
    }

    /**
     * Stays null unless onCreate finds a connection and a non-empty MOBILE_WEB_MAIN_PAGE setting.
     * hasFirstPage and getFirstPageUrl report it to the page.
     */
    private String firstPageUrl;

    @Override
    protected void onDestroy() {
        ((WebView) findViewById(R.id.portraitweb)).loadUrl("about:blank");
        // Loads about:blank before teardown so the page stops running. The observer is
        // unregistered only if one was set.
        if(contentObserver != null){
            getContentResolver().unregisterContentObserver(contentObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if(plugin != null){
            plugin.initLocationClient(getApplicationContext(),this);
            plugin.handleScreenStateChange(this);
        }

        // Many later lookups read strings through Config's current context, including posted
        // runnables and the static unzipOffline. Setting it here points them at this activity.
        Config.getInstance().setCurrentContext(this);
        Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Tabs are cached in the background when connected, as the other main views do; the
        // offline catalog answers from them.
        if (Connector.getInstance().isConnected()) {
            // The Boolean result is not read here. The call only fills the cache that offline
            // remoteInvoke answers from.
            Utility.queueExecute(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Connector.getInstance().cacheTabs();
                    return true;
                }
            });
        }

        // Uses the same test as JsUtil.isOffline: no network, or a connection that timed out.
        if (!Connector.checkNetWorkStatus() || Connector.getInstance().isConnectTimeout()) {
            Utility.post(new Runnable() {
                @Override
                public void run() {
                    String text = Config.getInstance().getCurrentContext().getString(R.string.CAN_NOT_CONNECT_SERVER_ENTER_OFFLINE_MODE);
                    Toast.makeText(Config.getInstance().getCurrentContext(), text, Toast.LENGTH_LONG).show();
                }
            });
        }


        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        String ALLOWLANDSCAPE = "ALLOWLANDSCAPE";
        preferences.getBoolean(ALLOWLANDSCAPE, false);

        try {
            Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e1) {
            Log.e("Smartbi", e1.getMessage());
        }
        // The window is locked to plain portrait, while Config records sensor portrait for the
        // rest of the app.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainviewportraitweb);

        if( plugin != null ){
            plugin.addLoadingView(this);
        }

        WebView web = (WebView) findViewById(R.id.portraitweb);

        web.getSettings().setGeolocationEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.e("Smartbi", message + "@" + sourceID + ":" + lineNumber);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Activity.setProgress uses a 0..10000 scale, so the WebView's 0..100 is
                // multiplied by 100. For example, 100 becomes 10000, a full bar.
                MainViewPortraitWebActivity.this.setProgress(progress * 100);
                Log.i("Smartbi", "loading page in webview..., progress is " + progress);
                if (progress == 100) {
                    Log.i("Smartbi", "-----------------------load page finish--------------------");
                }

                ISmartbiPlugin plugin = Config.getInstance().getPlugin();
                // Starts on whichever progress value arrives first, not only on 0, and never again
                // for this activity.
                if (plugin != null && !hasStartAnimation) {
                    plugin.startLoadingAnimation(MainViewPortraitWebActivity.this, progress);
                    hasStartAnimation = true;
                }
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Every origin that asks gets location access without a prompt. The false argument
                // means the grant is not remembered, so it is granted again on each request.
                callback.invoke(origin, true, false);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Matches only the local shell file, not firstPageUrl. afterMainWebViewFinished
                // therefore runs each time the shell finishes loading, including reloads.
                if (url.endsWith("portraitweb.html")) {
                    ISmartbiPlugin plugin = Config.getInstance().getPlugin();
                    if (plugin != null) {
                        plugin.afterMainWebViewFinished();
                    }
                }

                ISmartbiPlugin plugin = Config.getInstance().getPlugin();
                // Stops the animation on the first finished page, whatever its URL, and only once.
                if (plugin != null && !homePageloaded) {
                    plugin.stopLoadingAnimation(MainViewPortraitWebActivity.this);
                    homePageloaded = true;
                }
            }
        });

        boolean disableScrollBar = false;
        if(plugin != null){
            disableScrollBar = plugin.needDisableScrollBar();
        }
        if(disableScrollBar){
            web.setHorizontalScrollBarEnabled(false);
            web.setVerticalScrollBarEnabled(false);
        }

        web.getSettings().setJavaScriptEnabled(true);

        web.getSettings().setAppCacheEnabled(true);
        try {
            // setWebContentsDebuggingEnabled is static and looked up by reflection, so null is
            // passed as the receiver. Remote debugging is turned on only for debuggable builds. If
            // the method is missing or the call fails, the exception is swallowed and setup
            // continues.
            Method method = WebView.class.getMethod(
                    "setWebContentsDebuggingEnabled", boolean.class);
            method.invoke(null, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
        }

        // Each name gets its own JsUtil instance, so the downloading and isRetrieveImageing flags
        // are separate for each name the page uses.
        web.addJavascriptInterface(new JsUtil(), "localUtil");
        web.addJavascriptInterface(new JsUtil(), "util");
        // Removes the bridge object that some older platform WebViews register by themselves.
        web.removeJavascriptInterface("searchBoxJavaBridge_");
        // A server main page is set up only when connected and when the MOBILE_WEB_MAIN_PAGE
        // system setting is non-empty.
        if (Connector.getInstance().isConnected() && !StringUtil.isNullOrEmpty(Config.getInstance().getSystemConfigItem("MOBILE_WEB_MAIN_PAGE"))) {
            web.addJavascriptInterface(new JsUtil(), "localUtil");
            firstPageUrl = Connector.getInstance().getUrl() + "/vision/" + Config.getInstance().getSystemConfigItem("MOBILE_WEB_MAIN_PAGE");

            String cookieString = null;
            // Takes the value of the first cookie named jsessionid, ignoring case. Only that
            // session id is passed to the WebView below.
            List<Cookie> cookies = Connector.getInstance().getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    if (c.getName().equalsIgnoreCase("jsessionid")) {
                        cookieString = c.getValue();
                        break;
                    }
                }
            }

            CookieSyncManager csm = CookieSyncManager
                    .createInstance(this);
            CookieManager cm = CookieManager.getInstance();
            // The WebView's cookie store is emptied and synced first, so only the connector's
            // session cookie is set for firstPageUrl.
            cm.removeAllCookie();
            csm.sync();
            cm.setCookie(firstPageUrl, "JSESSIONID=" + cookieString);
        }

        String url = null;
        try {
            // This is the shell that unzipOffline unpacks into the files dir. If the URL
            // conversion fails, url stays null.
            url = new File(getFilesDir(), "portraitweb/portraitweb.html").toURI().toURL().toString();
        } catch (MalformedURLException e) {
        }

        boolean loadHome = false;
        if (plugin != null) {
            loadHome = plugin.loadHomePageDirectly();
        }

        // The server page replaces the local shell only when it exists and the plugin asks for it.
        // Without a plugin, loadHome is false and the shell always loads.
        if (!StringUtil.isNullOrEmpty(firstPageUrl) && loadHome) {
            url = firstPageUrl;
        }
        web.loadUrl(url);

        if (Connector.getInstance().isConnected()) {
            // With no plugin the offline package reminder is allowed by default.
            boolean needOffline = true;
            if (plugin != null) {
                needOffline = plugin.needOffineFunc();
            }
            if (Connector.getInstance().getNeedAlertDownloadOffline() && needOffline) {
                String text1 = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_PACKAGE_UPDATE);
                String text2 = Config.getInstance().getCurrentContext().getString(R.string.FOUND_OFFLINE_PACKAGE);
                String text3 = Config.getInstance().getCurrentContext().getString(R.string.SURE_TEXT);
                // The dialog only informs the user. Its single button just dismisses it.
                new AlertDialog.Builder(Config.getInstance().getCurrentContext())
                        .setIcon(
                                android.R.drawable.ic_dialog_info)
                        .setTitle(text1)
                        .setMessage(
                                text2)
                        .setNegativeButton(
                                text3,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                })
                        .show();
            }

            // 200 ms after startup the timer thread hands the check to the background queue. A
            // non-empty update URL is then passed to mHandler for the dialog.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The check goes over the network, so it runs on the background queue.
                    Utility.queueExecute(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            // 检查是否要更新APK
                            Log.i("smartbi",
                                    "mainview activity : begin checkupdate");
                            String updateUrl = Connector.getInstance()
                                    .doCheckUpdateApp();
                            if (!StringUtil.isNullOrEmpty(updateUrl)) {
                                Message msg = new Message();
                                msg.obj = updateUrl;
                                mHandler.sendMessage(msg);
                            }
                            Log.i("smartbi",
                                    "mainview activity : end checkupdate");
                            return false;
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }

        // speechControls is inherited from the base class, and its mask background is made visible
        // on every create.
        View speechControlMaskBG = speechControls.findViewById(R.id.speechControlMaskBG);
        speechControlMaskBG.setVisibility(View.VISIBLE);
        NoopUtility.startNoop();
    }

    /**
     * Static, and uses Config's current context, so setCurrentContext must have run first. A
     * missing portraitweb folder is filled from the bundled asset. After that, a plugin may unpack
     * its own copy, and a false result from it falls back to the asset. With no plugin, the asset
     * is unpacked on every call.
     */
    public static void unzipOffline() {
        Context current = Config.getInstance().getCurrentContext();
        // getFileStreamPath("") resolves to the files dir itself, so this is files/portraitweb,
        // the same folder onCreate loads the shell from.
        File portraitwebFile = new File(current.getFileStreamPath(""), "portraitweb");
        if(!portraitwebFile.exists()){
            unzipOfflineStub();
        }

        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if(plugin != null){
            boolean unzipStatus = plugin.onUnzipPortraitWeb();
            if(!unzipStatus){
                unzipOfflineStub();
            }
        }else{
            unzipOfflineStub();
        }
    }

    /**
     * Unpacks the bundled zip into the files dir. onCreate reads portraitweb/portraitweb.html from
     * there, so the archive's entries sit under portraitweb/. If the asset cannot be opened, it
     * returns silently and nothing is unpacked.
     */
    public static void unzipOfflineStub() {
        Context current = Config.getInstance().getCurrentContext();
        InputStream portraitWebPackageInputStream = null;
        try {
            // Only the country code TW selects the traditional variant. Other Chinese locales,
            // such as zh_HK, get the default package.
            boolean isTraditionalChinese = current.getResources().getConfiguration().locale.getCountry().equals("TW");
            if(isTraditionalChinese){
                portraitWebPackageInputStream = current.getAssets().open("portraitweb_TW.zip");
            }else{
                portraitWebPackageInputStream = current.getAssets().open("portraitweb.zip");
            }
        } catch (Exception e) {
            return;
        }

        final ZipInputStream is = new ZipInputStream(portraitWebPackageInputStream);
        File dir = current.getFilesDir();
        dir.mkdirs();
        try {
            Utility.unzip(is, dir);
        } catch (IOException e) {
            // A half-unpacked folder is removed, so that the next start unpacks it again.
            Log.e("Smartbi", e.getClass() + ":" + e.getMessage(), e);
            File portraitwebFile = new File(dir, "portraitweb");
            Utility.deleteDir(portraitwebFile);
            portraitwebFile.delete();
        } finally {
            // Closing in finally releases the asset stream whether or not unpacking succeeded. A
            // failure while closing is ignored.
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Plugin hooks run first, and the JS update check runs only after a page has finished loading.
     * When connected, the server is told the client type on each resume, and errors are ignored.
     * Offline and outside demo mode, only Config's context is reset.
     */
    @Override
    protected void onResume() {
        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if(plugin != null){
            plugin.handleMainViewPortraitWebActivityOnResume();
            if (homePageloaded) {
                plugin.checkNeedUpdateJS(this);
                plugin.setShowLoginViewFlag("false");
            }
        }

        // Config is a shared singleton, so orientation is set again each time this screen comes
        // back to the front.
        Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        super.onResume();
        MobclickAgent.onResume(this);

        if (Connector.getInstance().isConnected()) {
            try {
                // The client type is sent as "iphone" as it stands, and any failure is dropped.
                Connector.getInstance().remoteInvoke("IPadPortalModule",
                        "setClientType", new Object[] { "iphone"});
            } catch (IOException | JSONException e) {
            }
        } else {
            if (!Config.getInstance().isDemo()) {
                Config.getInstance().setCurrentContext(MainViewPortraitWebActivity.this);
            }
        }

        // Registered while resumed and cleared in onPause, so AIUtility refers to this activity
        // only while it is in the foreground.
        AIUtility.getInstance().setCurrentMainwActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        AIUtility.getInstance().setCurrentMainwActivity(null);
    }

    /**
     * Methods marked with the JavascriptInterface annotation can be called from page script, and
     * the WebView runs them on its own bridge thread, not the UI thread. That is why UI and
     * activity work is deferred through the timer and Utility.post. Unannotated methods, such as
     * switchAccount and isInsideDir, are not exposed to script.
     */
    public class JsUtil {
        /**
         * downloading blocks overlapping package or page downloads within one instance.
         * isRetrieveImageing is true from retrieveImage until its background pass ends.
         */
        boolean downloading = false;
        boolean isRetrieveImageing = false;

        @JavascriptInterface
        public void setReturn(String value) {
            jsReturnValue = value;
            if (jsReturnValue != null) {
                if (task != null) { //如果点击了后退键，开始执行es里的js，那么取消点击退出的计时器任务
                    task.cancel();
                }
            }
        }

        @JavascriptInterface
        public String callPlugin(String json){
            String result = "";
            if(Config.getInstance().getPlugin() != null){
                result = Config.getInstance().getPlugin().jsCallOnWebView(json);
            }
            return result;
        }

        @JavascriptInterface
        public boolean showFooter() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainViewPortraitWebActivity.this);
            return preferences.getBoolean("SHOWFOOTER",true);
        }

        @JavascriptInterface
        public boolean hasFirstPage() {
            return !StringUtil.isNullOrEmpty(firstPageUrl);
        }

        @JavascriptInterface
        public String getFirstPageUrl() {
            return firstPageUrl;
        }

        @JavascriptInterface
        public String getUserName() {
            return Connector.getInstance().getUserName();
        }

        @JavascriptInterface
        public void switchToDemoAccount() {
            task = new TimerTask() {
                @Override
                public void run() {
                    Utility.post(new Runnable() {
                        @Override
                        public void run() {
                            switchAccount("switchToDemoAccount");
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }

        @JavascriptInterface
        public void switchToPersonalAccount() {
            task = new TimerTask() {
                @Override
                public void run() {
                    Utility.post(new Runnable() {
                        @Override
                        public void run() {
                            switchAccount("switchToPersonalAccount");
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }

        /**
         * Closes the connection and finishes with CODE_SWICH_ACCOUNT, carrying the requested login
         * type back to the caller. overridePendingTransition(0, 0) suppresses the animations. A
         * fresh login screen gets the same key_login_type, but only if none is already tracked.
         */
        public void switchAccount(String keyLoginType) {
            Connector.getInstance().close();

            Intent intent = new Intent();
            intent.putExtra("key_login_type", keyLoginType);
            setResult(Constants.CODE_SWICH_ACCOUNT, intent);
            finish();
            overridePendingTransition(0, 0);
            ISmartbiPlugin plugin = Config.getInstance().getPlugin();
            if(plugin != null){
                plugin.doProjectExit();
            }

            boolean hasLoginActivity = false;
            for(Activity activity : Utility.activities){
                if(activity instanceof LoginViewActivity){
                    hasLoginActivity = true;
                    break;
                }
            }
            if(!hasLoginActivity){
                Intent i = new Intent(MainViewPortraitWebActivity.this ,LoginViewActivity.class);
                i.putExtra("autoLogin", false);
                i.putExtra("key_login_type", keyLoginType);
                startActivityForResult(i, Constants.CODE_REQUEST);
                overridePendingTransition(0, 0);
            }
        }

        @JavascriptInterface
        public boolean isOffline() {
            // Reports offline on either no network or a timed-out connection, the same rule used
            // in onCreate.
            return !Connector.checkNetWorkStatus() || Connector.getInstance().isConnectTimeout();
        }

        @JavascriptInterface
        public void dumpHtml(String html) {
            try {
                File f = new File(Utility.getFilesDir(), "htmldump.html");
                FileOutputStream fo = new FileOutputStream(f);
                try {
                    fo.write(html.getBytes());
                } finally {
                    fo.close();
                }
            } catch (Exception e) {
                Log.e("Smartbi", e.getClass() + ":" + e.getMessage(), e);
            }
        }

        @JavascriptInterface
        public String remoteInvoke(String module, String action,
                                   String[] parameter) {
            try {
                if (Connector.getInstance().isConnected()) {
                    return Connector.getInstance().remoteInvoke(module,
                            action, parameter).getOriginalResult().toString();
                } else {
                    JSONObject result = new JSONObject();
                    result.put("retCode", 0);
                    result.put("result", Config.getInstance().getTabs(parameter[0]));
                    return result.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public String remoteInvokeWithCache(String module, String action,
                                            String[] parameter) {
            try {
                if (Connector.getInstance().isConnected()) {
                    String result = Connector.getInstance().remoteInvoke(module,
                            action, parameter).getOriginalResult().toString();
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(MainViewPortraitWebActivity.this);
                    databaseHelper.updateRMIResult(module, action, Utility.obj2JsonStr(parameter), result);
                    return result;
                } else {
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(MainViewPortraitWebActivity.this);
                    return databaseHelper.getRMIResult(module, action, Utility.obj2JsonStr(parameter));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public String downloadImagesFromServer(String json) {
            String rtn = "[]";
            if (Connector.getInstance().isConnected()) {
                List<String> rtnList = new ArrayList<String>();
                try{
                    JSONArray itemList = new JSONArray(json);
                    for(int i=0; i<itemList.length(); i++){
                        String item = itemList.getString(i);
                        String[] itemPart = item.split(",");
                        if(itemPart.length>1){
                            String imageName = itemPart[1];
                            File imageDir = new File(getFilesDir(),"portraitweb/img");
                            File imageFile = new File(getFilesDir(),"portraitweb/img/"+imageName);
                            // A name that resolves outside the img folder, such as "../x.png", is
                            // skipped. It is neither fetched nor returned.
                            if(!isInsideDir(imageDir, imageFile)){
                                continue;
                            }
                            if(imageFile.exists()){
                                rtnList.add(item);
                            }
                            else{
                                if(Connector.getInstance().isConnected() && retrieveImageFromServer(imageName, imageFile)){
                                    rtnList.add(item);
                                }
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    Log.e("Smartbi", e.getClass() + ":" + e.getMessage(), e);
                }

                // If JSON parsing failed partway, the items collected so far are still returned.
                // Example output: ["7,pie.png","9,bar.png"].
                rtn = "[";
                for(int i=0;i<rtnList.size();i++){
                    rtn += "\"" + rtnList.get(i) + "\"";
                    if(i != rtnList.size()-1){
                        rtn += ",";
                    }
                }
                rtn += "]";
                return rtn;
            }
            else{
                return rtn;
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling
         * such as img2/a.png from matching base img. The folder itself does not count as inside,
         * and an IOException counts as outside.
         */
        private boolean isInsideDir(File dir, File file) {
            try {
                String base = dir.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Fetches /vision/img/catalogtree/<name>. On 200 it writes the body and returns true. On
         * 404 it deletes any local copy. Any other status, or an IOException, returns false and
         * leaves the file as it was.
         */
        private boolean retrieveImageFromServer(String fileName, File file){
            String url = Connector.getInstance().getUrl() + "/vision/img/catalogtree/" + fileName;
            try{
                HttpGet get = new HttpGet(url);
                HttpResponse response = Connector.getInstance().execute(get);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    if(statusCode == HttpStatus.SC_NOT_FOUND){ // 图片已经被删除
                        if(file.exists()){
                            file.delete();
                        }
                    }
                }
                else{
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        response.getEntity().writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    return true;
                }
            }
            catch (IOException e) {
                Log.e("Smartbi", e.getClass() + ":" + e.getMessage(), e);
            }

            return false;
        }

        @JavascriptInterface
        public String getOfflineList() {
            // Each offline id is mapped to its stored info. An id without stored info gets a
            // placeholder such as {"id":"R1","alias":"R1","type":""}. An empty list yields "[]".
            String rtn = "[]";
            String[] offlineList = Utility.getOfflineList();
            String[] offlineStrList = new String[offlineList.length];
            for (int i = 0; i < offlineList.length; i++) {
                String oId = offlineList[i];
                JSONObject offlineInfo = Config.getInstance().getOffline(oId);
                if (offlineInfo == null) {
                    offlineInfo = new JSONObject();
                    try {
                        offlineInfo.put("id", oId);
                        offlineInfo.put("alias", oId);
                        offlineInfo.put("type", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                offlineStrList[i] = offlineInfo.toString();
            }

            String offlineStr = StringUtil.join(offlineStrList, ",");
            if(offlineStr.length()>0){
                rtn = "["+ offlineStr +"]";
            }

            return rtn;
        }

        @JavascriptInterface
        public boolean isSpreadSheetReportVersion() {
            return Connector.getInstance().getSpreadsheetVersion() > 0;
        }

        @JavascriptInterface
        public void openResource(String id, String alias) {
            ISmartbiPlugin plugin = Config.getInstance().getPlugin();
            if (plugin != null) {
                plugin.handleMainViewPortraitWebActivityOnOpenResource();
            }
            Intent i = new Intent(MainViewPortraitWebActivity.this,
                    WebViewActivity.class);
            i.putExtra("id", id);
            i.putExtra("alias", alias);
            startActivity(i);
        }

        @JavascriptInterface
        public void doDownloadPackage() {
            if (downloading) {
                String text = Config.getInstance().getCurrentContext().getString(R.string.STILL_DOWNLOADING);
                Toast.makeText(MainViewPortraitWebActivity.this, text, Toast.LENGTH_LONG).show();
            } else {
                downloading = true;

                WebView web = (WebView) findViewById(R.id.portraitweb);
                web.loadUrl("javascript:showOrHideLoading(true)");

                task = new TimerTask() {
                    @Override
                    public void run() {
                        Utility.post(new Runnable() {
                            @Override
                            public void run() {
                                String text = Config.getInstance().getCurrentContext().getString(R.string.BEGIN_DOWNLOAD_OFFLINE_PACKAGE);
                                Toast.makeText(
                                        MainViewPortraitWebActivity.this,
                                        text, Toast.LENGTH_LONG).show();
                                Connector.getInstance().downloadOfflinePagesByUser(true);
                                downloading = false;
                                WebView web = (WebView) findViewById(R.id.portraitweb);
                                web.loadUrl("javascript:handleOfflineListClick()");
                                web.loadUrl("javascript:showOrHideLoading(false)");
                            }
                        });
                    }
                };
                Utility.getTimer().schedule(task, 200);
            }
        }

        @JavascriptInterface
        public boolean isRetrieving(){
            return isRetrieveImageing;
        }

        @JavascriptInterface
        public void retrieveImage(String[] imageList){
            isRetrieveImageing = true;
            final String[] list = imageList;
            task = new TimerTask() {
                @Override
                public void run() {
                    Utility.queueExecute(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            retrieveImageStub(list);
                            return false;
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }

        /**
         * Images are fetched one by one and only when connected. The flag is cleared afterwards in
         * both cases.
         */
        private void retrieveImageStub(String[] imageList) {
            if (Connector.getInstance().isConnected()) {
                for (String image : imageList) {
                    retrieveImageWhenNeed(image);
                }
            }
            isRetrieveImageing = false;
        }

        @JavascriptInterface
        public String getLocalImage(String imageName){
            String relPath = null;
            File imageFile = new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot/" + imageName);
            if(imageFile != null && imageFile.exists()){
                relPath = "../screenshot/" + imageName;
            }
            return relPath;
        }

        /**
         * Sends a conditional POST with If-Modified-Since set from the local file's time. A
         * missing file gives time 0, formatted as "Thu, 01 Jan 1970 00:00:00 GMT", which asks for
         * a full copy. On 200 the body is written, on 404 the local copy is deleted, and any other
         * status, such as 304, leaves the file alone.
         */
        private void retrieveImageWhenNeed(String image){
            String url = Connector.getInstance().getUrl() + "/vision/ScreenShotServlet?type=download&pageId=" + image;
            File imageFile = new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot/" + image);
            if(!isInsideDir(new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot"), imageFile)){
                return;
            }
            long imageLastMod = 0;
            if(imageFile != null && imageFile.exists()){
                imageLastMod = imageFile.lastModified();
            }
            HttpPost post = new HttpPost(url);
            // An English-locale HTTP date in GMT. The same formatter also parses the server's
            // Last-Modified header below.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            post.setHeader("If-Modified-Since", dateFormat.format(new Date(imageLastMod)));
            try {
                HttpResponse response = Connector.getInstance().execute(post);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    if(statusCode == HttpStatus.SC_NOT_FOUND) {
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                    }
                }
                else{
                    File f = new File(Config.getInstance().getCurrentContext().getFilesDir(), "screenshot/" + image);
                    f.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        response.getEntity().writeTo(fos);
                    } finally {
                        fos.close();
                    }

                    Header[] lastModHeaders = response.getHeaders("Last-Modified");
                    if (lastModHeaders != null && lastModHeaders.length > 0) {
                        try {
                            Date lastMod = dateFormat.parse(lastModHeaders[0].getValue());
                            // The file time is set to the server's Last-Modified value, not the
                            // download time. The next request then sends the server's own
                            // timestamp back in If-Modified-Since.
                            imageFile.setLastModified(lastMod.getTime());
                        } catch (ParseException e) {
                            Log.e("Smartbi","" + e.getMessage(),e);
                        }
                    }
                }
            }
            catch (IOException e) {
                Log.e("Smartbi",e.getClass() + ":" + e.getMessage(), e);
            }
        }

        @JavascriptInterface
        public void doDownloadPage(String[] copyIdList,
                                   String[] copyAliasList, String[] copyTypeList, String[] copyDeleteIdList) {
            if (downloading) {
                String text = Config.getInstance().getCurrentContext().getString(R.string.STILL_DOWNLOADING);
                Toast.makeText(MainViewPortraitWebActivity.this, text, Toast.LENGTH_LONG).show();
            } else if (copyIdList.length > 0 || copyDeleteIdList.length > 0) {

                downloading = true;
                final String[] tempIdList = copyIdList;
                final String[] tempDeleteIdList = copyDeleteIdList;
                String text = Config.getInstance().getCurrentContext().getString(R.string.BEGIN_OFFLINE_DOWNLOAD);
                Toast.makeText(MainViewPortraitWebActivity.this, text, Toast.LENGTH_LONG).show();
                WebView web = (WebView) findViewById(R.id.portraitweb);
                web.loadUrl("javascript:showOrHideLoading(true)");

                task = new TimerTask() {
                    @Override
                    public void run() {
                        Utility.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Downloads run before deletions. An exception from any
                                    // download skips the remaining downloads and every deletion,
                                    // and the page is not refreshed on that path.
                                    for (int i = 0; i < tempIdList.length; i++) {
                                        String pageId = tempIdList[i];
                                        Utility.downloadPage(MainViewPortraitWebActivity.this, pageId);
                                    }
                                    for (int i = 0; i < tempDeleteIdList.length; i++) {
                                        String pageId = tempDeleteIdList[i];
                                        Utility.removePage(pageId);
                                        Config.getInstance().removeOffline(pageId);
                                    }
                                    String text = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_DONE);
                                    Toast.makeText(
                                            MainViewPortraitWebActivity.this,
                                            text, Toast.LENGTH_LONG).show();
                                    WebView web = (WebView) findViewById(R.id.portraitweb);
                                    web.loadUrl("javascript:handleHashChange()");
                                    web.loadUrl("javascript:showOrHideLoading(false)");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    String text = Config.getInstance().getCurrentContext().getString(R.string.DOWNLOAD_FAIL_TEXT);
                                    Toast.makeText(
                                            MainViewPortraitWebActivity.this,
                                            text + e.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    String text = Config.getInstance().getCurrentContext().getString(R.string.OFFLINE_FAIL_TEXT);
                                    Toast.makeText(
                                            MainViewPortraitWebActivity.this,
                                            text + e.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                                downloading = false;
                            }
                        });
                    }
                };
                Utility.getTimer().schedule(task, 200);
            } else {
                // With both lists empty nothing is downloaded, but the page is still told to
                // refresh its hash state.
                WebView web = (WebView) findViewById(R.id.portraitweb);
                web.loadUrl("javascript:handleHashChange()");
            }
        }

        @JavascriptInterface
        public void doDownloadPageInBackground(String[] copyIdList) {
            if (downloading || copyIdList.length <= 0) {
            } else {
                String[] tempIdList = new String[copyIdList.length];
                // The ids are copied before scheduling, so later changes to the caller's array do
                // not affect what gets downloaded 500 ms later.
                System.arraycopy(copyIdList, 0, tempIdList, 0, copyIdList.length);

                downloading = true;
                final Timer timer = new Timer();
                task = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            for (int i = 0; i < tempIdList.length; i++) {
                                String pageId = tempIdList[i];
                                Utility.downloadPage(MainViewPortraitWebActivity.this, pageId);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        downloading = false;
                        // A TimerTask may cancel its own Timer. The current run finishes, and the
                        // timer thread then ends.
                        timer.cancel();
                    }
                };
                timer.schedule(task, 500);
            }
        }

        @JavascriptInterface
        public String getReportUrl(String id) {
            String url = "";
            boolean isOffline = false;
            String[] offlineList = Utility.getOfflineList();
            for (int i = 0; i < offlineList.length; i++) {
                String offlineId = offlineList[i];
                if (id.equals(offlineId)) { // 当前页面为离线页面
                    isOffline = true;
                    break;
                }
            }
            if (isOffline) { // 离线页面
                File f = new File(Utility.getFilesDir(), "offline/" + id
                        + "/index.html");
                try {
                    url = f.toURL().toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else { // 在线页面
                if (Connector.getInstance().isConnected()) { // 当前连接状态为在线
                    // 非离线报表
                    url = Connector.getInstance().getUrl();
                    if (!url.endsWith("/")) {
                        url += "/";
                    }
                    url += "vision/openresource.jsp?refresh=true&iPad=true&showtoolbar=false&showPath=false&resid=" +
                            id;
                    CookieSyncManager csm = CookieSyncManager.createInstance(MainViewPortraitWebActivity.this);
                    CookieManager cm = CookieManager.getInstance();
                    // The WebView cookie store is cleared, then every connector cookie is set for
                    // the report URL, and the plugin may add more through syncCookie.
                    cm.removeAllCookie();
                    csm.sync();
                    List<Cookie> cookies = Connector.getInstance().getCookies();

                    if (cookies != null) {
                        for (Cookie cookie : cookies) {
                            cm.setCookie(url, cookie.getName() + "="
                                    + cookie.getValue());
                        }
                    }

                    if (Config.getInstance().getPlugin() != null) {
                        Config.getInstance().getPlugin().syncCookie(csm, cm);
                    }
                }
            }
            return url;
        }

        @JavascriptInterface
        public String getServerUrl(){
            return Connector.getInstance().getUrl();
        }

        @JavascriptInterface
        public void removeOfflinePage(String id) {
            Utility.removePage(id);
            Config.getInstance().removeOffline(id);
        }

        @JavascriptInterface
        public void doExit() {
            task = new TimerTask() {
                @Override
                public void run() {
                    Utility.post(new Runnable() {
                        @Override
                        public void run() {
                            showExitDialog();
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }

        @JavascriptInterface
        public void doExitWithoutRemind() {
            task = new TimerTask() {
                @Override
                public void run() {
                    Utility.post(new Runnable() {
                        @Override
                        public void run() {
                            Connector.getInstance().close();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
            };
            Utility.getTimer().schedule(task, 200);
        }

        @JavascriptInterface
        public void doOpenPageInChrome(String url) {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setComponent(ComponentName
                    .unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void doPluginWork(String url){
            ISmartbiPlugin plugin = Config.getInstance().getPlugin();
            if(plugin != null){
                plugin.handlePortaitWebPluginWork(MainViewPortraitWebActivity.this,url);
            }
        }

        @JavascriptInterface
        public boolean isUseGallery(){
            ISmartbiPlugin plugin = Config.getInstance().getPlugin();
            if(plugin != null){
                return plugin.isUseGallery();
            }else{
                return true;
            }
        }

        @JavascriptInterface
        public void doUpdate(String url, boolean isForce){
            ISmartbiPlugin plugin = Config.getInstance().getPlugin();
            if(plugin != null){
                plugin.checkNeedUpdate(url, isForce);
            }
        }

        @JavascriptInterface
        public boolean checkGPSEnabled(){
            LocationManager locationManager = (LocationManager) Config.getInstance().getCurrentContext().getSystemService(Context.LOCATION_SERVICE);
            // 判断GPS模块是否开启
            boolean gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            return gpsEnabled;
        }

        @JavascriptInterface
        public void openSettingView(){
            Intent settingIntent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(settingIntent);
        }

        @JavascriptInterface
        public void getLocationInfo(){
            ISmartbiPlugin plugin = Config.getInstance().getPlugin();
            if(plugin != null){
                plugin.getLocationInfo();
            }
        }
    }

    /**
     * Works like JsUtil.openResource, but also passes parameter values as JSON and marks the
     * launch with ai=true.
     */
    public void nativeOpenResource(String id, String displayName,
                                   String parameterValueJson) {
        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if(plugin != null){
            plugin.handleMainViewPortraitWebActivityOnOpenResource();
        }
        Intent i = new Intent(MainViewPortraitWebActivity.this, WebViewActivity.class);
        i.putExtra("id", id);
        i.putExtra("alias", displayName);
        i.putExtra("paramsInfo", parameterValueJson);
        i.putExtra("ai",true);
        startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ISmartbiPlugin plugin = Config.getInstance().getPlugin();
        if (plugin != null) {
            plugin.handleMainViewPortraitWebActivityDispatchTouchEvent();
        }
        return super.dispatchTouchEvent(event);
    }
}
