/*
 * Builds the settings screen in code rather than from XML. A server list picks slot "1", "2" or
 * "3", or "Demo", and the address, user name and password preferences are rebound to keys ending
 * in that slot, so each slot keeps its own values. Any change marks the intent with "changed" and
 * refreshes the Connector. Back then closes with CODE_EXIT_RESTART only if that mark is set. The
 * activity adds itself to Utility.activities on create and removes itself on destroy.
 */
package cn.com.alvevan;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.inputmethod.EditorInfo;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.Connector;
import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.Utility;

public class SettingViewActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	 
	 /**
	  * The four preferences are kept as fields so the change listener can rebind or relabel them
	  * when the server slot changes.
	  */
	 private EditTextPreference serverAddrPref;
	 private EditTextPreference userNamePref;
	 private EditTextPreference passwordPref;
	 private ListPreference serverIndexPref;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setPreferenceScreen(createPreferenceHierarchy());
		 Utility.activities.add(this);
	 }
	 
	 @Override
	 protected void onDestroy() {
		 Utility.activities.remove(this);
		 super.onDestroy();
	 }
	
	 private PreferenceScreen createPreferenceHierarchy() {
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
         // Requests sensor portrait when the screen is not already portrait.
         if(!Utility.isPortrait(this)) {
   		   this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
   	    }
         
         // Key and default match the list preference below, so an unset value means slot "1".
         String serverIndex = settings.getString("ServerIndex", "1");
         boolean showThirdLayerActivity = settings.getBoolean("showThirdLayer", true);
         boolean showHomeButton = settings.getBoolean("showHomeButton", true);
         boolean showSecondViewThirdView = settings.getBoolean("showSecLayerInThrLayer", true);
         
		 PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		 
		 PreferenceCategory systemPrefCat = new PreferenceCategory(this);
		 String systemConfigStr = Config.getInstance().getCurrentContext().getString(R.string.SYSTEM_CONFIG_TEXT); 
		 systemPrefCat.setTitle(systemConfigStr);
		 
		 root.addPreference(systemPrefCat);
		 
		 this.serverIndexPref = new ListPreference(this);
		 serverIndexPref.setKey("ServerIndex");
		 String serverStr = Config.getInstance().getCurrentContext().getString(R.string.SERVER_TEXT); 
		 serverIndexPref.setTitle(serverStr);
		 serverIndexPref.setOnPreferenceChangeListener(this);
		 String value = settings.getString("ServerIndex", "1");
		 // "Demo" is not among the list's entry values, but a stored "Demo" is still handled and
		 // gets its own summary; otherwise the summary is the server label plus the slot, e.g.
		 // label + "2".
		 if(value.equals("Demo")) {
			 String demoStr = Config.getInstance().getCurrentContext().getString(R.string.DEMO_TEXT);
			 serverIndexPref.setSummary(demoStr);
		 } else {
			 serverIndexPref.setSummary(serverStr+value);
		 }
		 // Shown labels pair by position with the stored values "1" to "3", which become the key
		 // suffix for the other preferences.
		 serverIndexPref.setEntries(new String[] {serverStr+"1", serverStr+"2", serverStr+"3"});
		 serverIndexPref.setEntryValues(new String[] {"1", "2", "3"});
		 serverIndexPref.setDefaultValue("1");
		 systemPrefCat.addPreference(serverIndexPref);
		 
		//Server Address
		 serverAddrPref = new EditTextPreference(this);
		 String serverAddrStr = Config.getInstance().getCurrentContext().getString(R.string.serveraddr);
		 // The title and dialog title both end in a full-width colon.
		 serverAddrPref.setDialogTitle(serverAddrStr + "：");
		 serverAddrPref.setTitle(serverAddrStr + "：");
		 // Must run after serverAddrPref is constructed, because the init method writes to that
		 // field.
		 initServerAddrPref(serverIndex);
		 // URI input type, so the keyboard is suited to typing an address.
		 serverAddrPref.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_URI);
		 serverAddrPref.setOnPreferenceChangeListener(this);
		 systemPrefCat.addPreference(serverAddrPref);
		 //End Server Address
		 
		 //UserName
		 userNamePref = new EditTextPreference(this); 
		 String userNameStr = Config.getInstance().getCurrentContext().getString(R.string.username);
		 userNamePref.setDialogTitle(userNameStr);
		 userNamePref.setTitle(userNameStr);
		 initUserNamePref(serverIndex);
		 userNamePref.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT);
		 userNamePref.setOnPreferenceChangeListener(this);
		 systemPrefCat.addPreference(userNamePref);
		 //End UserName
		
		 //Password
		 passwordPref = new EditTextPreference(this); 
		 String passwordStr = Config.getInstance().getCurrentContext().getString(R.string.password);
		 passwordPref.setTitle(passwordStr);
		 passwordPref.setDialogTitle(passwordStr);
		 initPasswordPref(serverIndex);
		 // The password variation masks the typed characters in the edit dialog.
		 passwordPref.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT|EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		 passwordPref.setOnPreferenceChangeListener(this);
		 systemPrefCat.addPreference(passwordPref);
		 //End Password
		 
		 boolean autoDownloadOffline = settings.getBoolean("AUTODOWNLOAD", true);
		 // Checked state comes from the stored value, defaulting to true when nothing is saved.
		 CheckBoxPreference autoDownloadPreference = new CheckBoxPreference(this);
		 autoDownloadPreference.setKey("AUTODOWNLOAD");
		 String autoOfflinePackage = Config.getInstance().getCurrentContext().getString(R.string.AUTO_OFFLINE_PACKAGE_TEXT);
		 autoDownloadPreference.setTitle(autoOfflinePackage);
		 autoDownloadPreference.setChecked(autoDownloadOffline);
		 systemPrefCat.addPreference(autoDownloadPreference);
		 
		 // Unlike auto-download, landscape defaults to off.
		 boolean allowLandscape = settings.getBoolean("ALLOWLANDSCAPE", false);
		 CheckBoxPreference allowLandscapePref = new CheckBoxPreference(this);
		 allowLandscapePref.setKey("ALLOWLANDSCAPE");
		 String allowLandscapeStr = Config.getInstance().getCurrentContext().getString(R.string.BROWSE_REPORT_ALLOW_LANDSCAPE);
		 allowLandscapePref.setTitle(allowLandscapeStr);
		 allowLandscapePref.setChecked(allowLandscape);
		 systemPrefCat.addPreference(allowLandscapePref);
		 LogPreference logPreference = new LogPreference(this);		 
		 systemPrefCat.addPreference(logPreference);
		 
		 return root;
	 }


	/**
	 * Rebinds the password preference to the given slot; the user name and address methods follow
	 * the same pattern.
	 */
	private void initPasswordPref(String serverIndex) {
		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		 // For slot "2" this reads "Password2" and falls back to the resource that Utility picks
		 // for that slot.
		 String password = preferences.getString("Password" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultPasswordRes(serverIndex)));
		 boolean enable = !serverIndex.equals("Demo");
		 passwordPref.setEnabled(enable);
		 // The key is set before the text, so the shown value belongs to the newly chosen slot.
		 passwordPref.setKey("Password" + serverIndex);
		 // For "Demo" the field is disabled and shown empty; the value read from preferences is
		 // not displayed.
		 passwordPref.setText(enable ? password : "");
		 // The mask is only shown for a non-empty stored password.
		 passwordPref.setSummary(enable && password != null && !password.equals("") ? "********" : "");
	}


	private void initUserNamePref(String serverIndex) {
		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		 String username = preferences.getString("UserName" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultUserNameRes(serverIndex)));
		 boolean enable = !serverIndex.equals("Demo");
		 userNamePref.setEnabled(enable);
		 userNamePref.setKey("UserName" + serverIndex);
		 userNamePref.setText(enable ? username : "");
		 // Unlike the password, the user name is shown in plain text as the summary.
		 userNamePref.setSummary(enable ? username : "");
	}


	private void initServerAddrPref(String serverIndex) {
		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		 String serverAddr = preferences.getString("ServerAddr" + serverIndex, Config.getInstance().getCurrentContext().getString(Utility.getDefaultServerRes(serverIndex)));
		 // "Demo" is the only slot that disables editing; every other value, including "1" to "3",
		 // enables it.
		 boolean enabled = !serverIndex.equals("Demo");
		 serverAddrPref.setEnabled(enabled);
		 serverAddrPref.setKey("ServerAddr" + serverIndex);
		 serverAddrPref.setText(enabled ? serverAddr : "");
		 serverAddrPref.setSummary(enabled ? serverAddr : "");
	}
	
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		 // Set on every change, even one that keeps the old value, so back will request a restart.
		 getIntent().putExtra("changed", true);
		 // Called before the key checks, so the Connector is refreshed for every accepted change
		 // whatever its key.
		 Connector.getInstance().refresh();
		 // Prefix matching covers every slot key, such as "ServerAddr1" or "UserNameDemo".
		 if(preference.getKey().startsWith("ServerAddr")) {
			 preference.setSummary((String)newValue);
		 } else if(preference.getKey().startsWith("UserName")) {
			 preference.setSummary((String)newValue);
		 } else if(preference.getKey().startsWith("Password")) {
			 // Null and the empty string both clear the summary; any other value shows the fixed
			 // mask.
			 if(newValue == null || ((String)newValue).equals("")) {
				 preference.setSummary("");
			 } else {
				 preference.setSummary("********");
			 }
		} else if(preference.getKey().equals("screenOrientation")) {
			// PORTRAIT and PORTRAIT_WEB request the same orientation and differ only in their
			// summary text; any other value changes nothing.
			if(newValue.equals("SENSOR")) {
				 String deviceStr = Config.getInstance().getCurrentContext().getString(R.string.DEVICE_ORIENTATION_TEXT);
				 preference.setSummary(deviceStr);
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else if(newValue.equals("LANDSCAPE")) {
				 String horizontalStr = Config.getInstance().getCurrentContext().getString(R.string.HORIZONTAL_TEXT);
				 preference.setSummary(horizontalStr);
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if(newValue.equals("PORTRAIT")) {
				 String verticalStr = Config.getInstance().getCurrentContext().getString(R.string.VERTICAL_TEXT);
				 preference.setSummary(verticalStr);
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if(newValue.equals("PORTRAIT_WEB")) {
				 String verticalStr = Config.getInstance().getCurrentContext().getString(R.string.VERTICAL_WEB_PAGE_TEXT);
				 preference.setSummary(verticalStr);
				 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		  } else if(preference.getKey().equals("ServerIndex")) {
			  // Choosing "3", for example, rebinds the three preferences to ServerAddr3, UserName3
			  // and Password3 and loads their stored values or slot defaults.
			  String value = (String)newValue;
			  initServerAddrPref(value);
			  initUserNamePref(value);
			  initPasswordPref(value);
			  if(value.equals("Demo")) {
				 String demoStr = Config.getInstance().getCurrentContext().getString(R.string.DEMO_TEXT);
			     serverIndexPref.setSummary(demoStr);
			   } else {
				 String serverStr = Config.getInstance().getCurrentContext().getString(R.string.SERVER_TEXT);
				 serverIndexPref.setSummary(serverStr+value);
			   }
		  }
		 // Returning true accepts every change, so the framework stores the new value after these
		 // summary updates.
		 return true;
	 }
	 
	 @Override
	 public void onBackPressed() {
		 Bundle extra = getIntent().getExtras();
		 // With no change recorded, no result is set and the caller gets the default canceled
		 // result.
		 if(extra.getBoolean("changed", false)) {
			 this.setResult(Constants.CODE_EXIT_RESTART);
		 }
		 this.finish();
	 }
	
}
