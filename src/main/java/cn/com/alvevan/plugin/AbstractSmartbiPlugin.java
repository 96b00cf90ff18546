/*
 * Gives every ISmartbiPlugin method a default, so a subclass overrides only the hooks it needs.
 * Void callbacks do nothing and boolean switches return fixed answers. The two string getters
 * return null and the JavaScript bridge returns an empty string. The class holds no fields, so
 * values passed to its setters are dropped.
 */
package cn.com.alvevan.plugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.impl.client.DefaultHttpClient;

public class AbstractSmartbiPlugin implements ISmartbiPlugin {
	
	@Override
	public void onCreateLoginViewActivity() {
		
	}

	@Override
	public void handleScreenStateChange(Activity selfActivity) {
		
	}

	@Override
	public void handleMainViewPortraitWebActivityOnResume() {
		
	}

	@Override
	public void handleMainViewPortraitWebActivityDispatchTouchEvent() {
		
	}

	@Override
	public boolean isUninstallOldVersion() {
		return true;
	}

	@Override
	public void setAppVersionToSession() {
		
	}

	@Override
	public void doProjectExit() {
		
	}

	@Override
	public void onBeforeLogin(String currServerUrl, String userName,
			String password) {
		
	}

	@Override
	public void syncCookie(CookieSyncManager cookieSyncMgr,
			CookieManager cookieManager) {
		
	}

	@Override
	public void afterLogin(String userName) {
		
	}

	@Override
	public void afterMaxLoginFail(String userName) {
		
	}

	@Override
	public void afterLoginWebViewFinished() {
		
	}

	@Override
	public void afterMainWebViewFinished() {
		
	}

	@Override
	public void handlePortaitWebPluginWork(Context context,
			String msg) {
		
	}

	@Override
	public boolean isUseGallery() {
		return true;
	}

	@Override
	public boolean needOffineFunc() {
		return true;
	}

	@Override
	public boolean needAutoLogin() {
		return true;
	}

	@Override
	public boolean needDisableScrollBar() {
		return false;
	}

	@Override
	public void startLogToFile() {
		
	}

	@Override
	public String getShowLoginViewFlag() {
		return null;
	}

	/**
	 * The value is discarded, so getShowLoginViewFlag keeps returning null unless a subclass
	 * overrides both.
	 */
	@Override
	public void setShowLoginViewFlag(String showLoginViewFlag) {
		
	}

	@Override
	public String getGoBackPage() {
		return null;
	}

	/**
	 * The value is discarded, so getGoBackPage keeps returning null unless a subclass overrides
	 * both.
	 */
	@Override
	public void updateGoBackPage(String goBackPage) {
		
	}

	@Override
	public boolean needChangeOpenMainViewWay() {
		return false;
	}

	@Override
	public void checkNeedUpdate(String smartbiServerAddr,
			boolean isINTRANET) {
		
	}

	@Override
	public void checkNeedUpdateJS(Activity selfActivity) {
		
	}

	@Override
	public void addLoadingView(Activity activity) {
		
	}

	@Override
	public void startLoadingAnimation(Activity activity, int showLoadingTimes) {
		
	}

	@Override
	public void stopLoadingAnimation(Activity activity) {
		
	}

	@Override
	public boolean loadHomePageDirectly() {
		return false;
	}

	@Override
	public void initLocationClient(Context context, Activity smartbiWebActivity) {
		
	}

	@Override
	public void getLocationInfo() {
		
	}

	@Override
	public void saveIntentExtras(Context context) {
		
	}

	@Override
	public boolean onUnzipLogin() {
		return true;
	}

	@Override
	public boolean onUnzipPortraitWeb() {
		return true;
	}

	@Override
	public void handleMainViewPortraitWebActivityOnOpenResource() {
		
	}
	
	@Override
	public String jsCallOnWebView(String params){
		// An empty string, not null, is the reply when no subclass handles the call.
		return "";
			
	}

	@Override
	public void addWebViewJavascriptInterface() {
		
	}

	@Override
	public DefaultHttpClient getDefaultHttpClient() {
		// A new client is built on every call, so cookies and connections are not shared between
		// callers unless a subclass returns one shared instance.
		return new DefaultHttpClient();
	}

}
