/*
 * Declares the hooks an app plugin supplies. They are void callbacks named after login, web view,
 * screen, loading animation and location events, plus boolean switches. Paired string getters and
 * setters cover a login-view flag and a go-back page, and a factory supplies the HTTP client.
 * AbstractSmartbiPlugin implements each one with a default.
 */
package cn.com.alvevan.plugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.impl.client.DefaultHttpClient;

public interface ISmartbiPlugin {
	
	public void onCreateLoginViewActivity();
	
	public void handleScreenStateChange(Activity activity);
	
	public void handleMainViewPortraitWebActivityOnResume();
	
	public void handleMainViewPortraitWebActivityDispatchTouchEvent();
	
	public boolean isUninstallOldVersion();
	
	public void setAppVersionToSession();
	
	public void doProjectExit();
	
	/**
	 * Receives the server address, user name and password as plain strings.
	 */
	public void onBeforeLogin(String currServerUrl, 
			String userName, 
			String password);
	
	public void syncCookie(CookieSyncManager cookieSyncMgr, 
			CookieManager cookieManager);
	
	public void afterLogin(String userName);
	
	public void afterMaxLoginFail(String userName);
	
	public void afterLoginWebViewFinished();
	
	public void afterMainWebViewFinished();
	
	public void handlePortaitWebPluginWork(Context context, 
			String pageId);
	
	public boolean isUseGallery();
	
	public boolean needOffineFunc();
	
	public boolean needAutoLogin();
	
	public boolean needDisableScrollBar();
	
	public void startLogToFile();
	
	/**
	 * Paired with setShowLoginViewFlag; whether a set value comes back depends on the
	 * implementation, since the base class keeps none.
	 */
	public String getShowLoginViewFlag();
	
	public void setShowLoginViewFlag(String value);
	
	public String getGoBackPage();
	
	public void updateGoBackPage(String value);
	
	public boolean needChangeOpenMainViewWay();
	
	public void checkNeedUpdate(String smartbiServerAddr, 
			boolean isINTRANET);
	
	public void checkNeedUpdateJS(Activity activity);
	
	public void addLoadingView(Activity activity);
	
	public void startLoadingAnimation(Activity activity, 
			int showLoadingTimes);
	
	public void stopLoadingAnimation(Activity activity);
	
	public boolean loadHomePageDirectly();
	
	public void initLocationClient(Context context, 
			Activity smartbiWebActivity);
	
	public void getLocationInfo();
	
	public void saveIntentExtras(Context context);
	
	public boolean onUnzipLogin();
	
	public boolean onUnzipPortraitWeb();
	
	public void handleMainViewPortraitWebActivityOnOpenResource();
	
	/**
	 * Takes and returns strings; the base class answers with an empty string.
	 */
	public String jsCallOnWebView(String params);
	
	public void addWebViewJavascriptInterface();
	
	/**
	 * Implementations choose whether to build a new client or share one; the base class builds a
	 * new one on each call.
	 */
	public DefaultHttpClient getDefaultHttpClient();
}
