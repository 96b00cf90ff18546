/*
 * Holds app-wide state in one eagerly created singleton: a JSON configuration persisted to a
 * private file, the favorites array taken from it, the offline page list, and a system-config
 * key/value array. setCurrentContext has to run before most calls, because file access,
 * preferences and error alerts all go through the stored context, which is cast to BaseActivity to
 * show errors. The tab tree under "tabs" is walked recursively, and nodes with hasChild carry a
 * "children" array. Every change rewrites the whole config file, whose name depends on the server
 * index preference and the orientation, so setOrientation reloads it. Icons and screenshots are
 * cached under the app files directory and shown in ImageViews, with placeholder images as a
 * fallback.
 */
package cn.com.alvevan.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.com.smartbi.plugin.SmartbiPlugin;
import cn.com.alvevan.BaseActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.plugin.ISmartbiPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config{
	/**
	 * Created when the class loads, so the constructor runs once and every caller shares the same
	 * fields.
	 */
	private static Config instance = new Config();
	private Context context;
	private JSONObject config;
	/**
	 * After reloadConfig this is the same array object stored under "favorites" in config. Removed
	 * entries stay as JSONObject.NULL holes, so the positions of the remaining favorites do not
	 * shift.
	 */
	private JSONArray favorites;
	private JSONArray offlineList;
	private JSONArray systemConfig = null;
	/**
	 * Stays 0 until setOrientation is called, and getConfigName compares it only with
	 * SCREEN_ORIENTATION_SENSOR_PORTRAIT.
	 */
	private int orientation;
	private ISmartbiPlugin plugin;

	public static Config getInstance(){
		return instance; 
	}
	
	private Config(){
		// Any Throwable, including a class that cannot load, is swallowed and leaves plugin null,
		// so callers of getPlugin must handle null.
		try {
			this.plugin = new SmartbiPlugin();
		} catch (Throwable e){}
	}
	
	public ISmartbiPlugin getPlugin(){
		return this.plugin;
	}
	
	public Context getCurrentContext(){
		return this.context;
	}
	
	public void setCurrentContext(Context ctx){
		this.context = ctx;
		// Loads only the first time. A later context keeps the config already in memory until
		// reloadConfig or setOrientation is called.
		if(config == null){
			reloadConfig();
		}
	}
	
	public JSONArray getFavorites(){
		return this.favorites;
	}
	
	/**
	 * Reuses the first NULL hole before appending, so [A, NULL, B] plus C becomes [A, C, B]. Ids
	 * are not compared, so adding the same id twice stores two entries.
	 */
	public void addFavorite(String id, String alias){
		JSONObject json = new JSONObject();
		try{
			json.put("id", id);
			json.put("alias", alias);
			boolean append = true;
			for(int i=0; i < favorites.length(); i++){
				Object obj = favorites.get(i);
				if(obj == JSONObject.NULL){
					favorites.put(i, json);
					append = false;
					break;
				}
			}
			if(append)
				favorites.put(json);
			saveConfig("favorites", favorites);
		}catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		}
	}
	
	/**
	 * Only the first entry with a matching id is turned into a NULL hole, and the file is
	 * rewritten only when such an entry exists. The method writes the file itself rather than
	 * going through saveConfig.
	 */
	public void removeFavorite(String id){
		try{
			for(int i=0; i < favorites.length(); i++){
				Object obj = favorites.get(i);
				if(obj == JSONObject.NULL)
					continue;
				JSONObject json = (JSONObject)obj;
				if(json.getString("id").equals(id)){
					favorites.put(i, JSONObject.NULL);
					FileOutputStream fos = context.openFileOutput(getConfigName(), Context.MODE_PRIVATE);
					config.put("favorites", favorites);
					fos.write(config.toString().getBytes("UTF-8"));
					fos.close();
					break;
				}
			}
		}catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		} 
	}
	
	/**
	 * Pads with NULL up to index and then overwrites it. With length 2 and index 4, slots 2, 3 and
	 * 4 get NULL, then slot 4 gets the entry, giving length 5. A negative index makes
	 * JSONArray.put throw, which is shown as an alert.
	 */
	public void setFavorite(int index, String id, String alias){
		JSONObject json = new JSONObject();
		try{
			json.put("id", id);
			json.put("alias", alias);
			for(int i=favorites.length(); i <= index; i++){
				favorites.put(JSONObject.NULL);
			}
			favorites.put(index, json);
			saveConfig("favorites", favorites);
		}catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		}
	}
	
	/**
	 * Reads the file named by id from the screenshot folder, and shows the sample screenshot when
	 * it is missing or cannot be read.
	 */
	public void loadImageView(ImageView imageView, String id){
		try {
			File file = new File(context.getFilesDir(), "screenshot/"+id);
			BufferedInputStream is;
			is = new BufferedInputStream(new FileInputStream(file));
			imageView.setImageDrawable(Drawable.createFromStream(is, id));
			is.close();
		} catch (FileNotFoundException e) {
			imageView.setImageResource(R.drawable.sample_screen_shot);
		} catch (IOException e) {
			imageView.setImageResource(R.drawable.sample_screen_shot);
		} 
	}
	
	/**
	 * Tries the view's drawing cache first and otherwise draws the view into a new bitmap at its
	 * measured size. A view that has not been measured has zero width or height, and createBitmap
	 * throws on that.
	 */
	public Bitmap loadBitmapFromView(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Bitmap b = v.getDrawingCache();
		if(b != null){
			//这里需要复制一份，因为disable后b对象会部分变为空
			b = b.copy(Bitmap.Config.ARGB_8888, false);
			// The drawing cache is disabled only in this branch. In the fallback branch it stays
			// enabled.
			v.setDrawingCacheEnabled(false);
		}else{
			b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.draw(c);
		}
		return b;
	} 
	
	public void setFirstPageId(String id){
		saveConfig("firstPageId", id);
	}
	
	/**
	 * Returns null when no first page has been saved.
	 */
	public String getFirstPageId(){
		String id = null;
		try{
			id = config.getString("firstPageId");
		}catch (JSONException e) {
		}
		return id;
	}

	/**
	 * Only leaf tabs are matched, by a case-sensitive substring test on name or alias, so folders
	 * never appear in the result. An empty key matches every leaf. A malformed tab throws, and the
	 * catch replaces any partial results with an empty array.
	 */
	public JSONArray searchTab(String key){
		JSONArray rtn;
		try {
			JSONArray tabs = this.config.getJSONArray("tabs");
			rtn = new JSONArray();
			searchSubTab(key, tabs, rtn);
		}catch (JSONException e) {
			rtn = new JSONArray();
		}
		return rtn;
	}
	
	private void searchSubTab(String key, JSONArray tabs, JSONArray rtn) throws JSONException{
		for(int i=0; i < tabs.length(); i++){
			JSONObject tab = tabs.getJSONObject(i);
			if(tab.getBoolean("hasChild")){
				searchSubTab(key, tab.getJSONArray("children"), rtn);
			}else{
				String name = tab.getString("name");
				String sortName = tab.getString("alias");
				if(name.indexOf(key) != -1 || sortName.indexOf(key) != -1){
					rtn.put(tab);
				}
			}
		}
	}
	
	/**
	 * Returns the live array that holds pageId, not a copy, so editing the result edits the stored
	 * tab tree. If the id is not found, it returns a new empty array.
	 */
	public JSONArray getBrother(String pageId){
		JSONArray rtn;
		try {
			JSONArray tabs = this.config.getJSONArray("tabs");
			rtn = getSubBrother(pageId, tabs);
			if(rtn == null)
				rtn = new JSONArray();
		}catch (JSONException e) {
			rtn = new JSONArray();
		}
		return rtn;
	}
	
	/**
	 * Depth-first: each item's id is checked before its children are searched, so the first match
	 * in document order wins.
	 */
	private JSONArray getSubBrother(String pageId, JSONArray tabs) throws JSONException{
		JSONArray rtn;
		for(int i=0; i < tabs.length(); i++){
			JSONObject item = tabs.getJSONObject(i);
			if(item.getString("id").equals(pageId))
				return tabs;
			if(item.getBoolean("hasChild")){
				rtn = getSubBrother(pageId, item.getJSONArray("children"));
				if(rtn != null)
					return rtn;
			}
		}
		return null;
	}
	
	/**
	 * A null or empty parentId returns the top-level tabs. Otherwise it returns the children of
	 * the matching node, or an empty array if the node is not found or has no "children" array.
	 */
	public JSONArray getTabs(String parentId){
		JSONArray rtn;
		try {
			JSONArray tabs = this.config.getJSONArray("tabs");
			if(parentId != null && !parentId.equals("")){
				rtn = getSubTabs(parentId, tabs);
				if(rtn == null)
					rtn = new JSONArray();
			}else{
				rtn = tabs;
			}
		}catch (JSONException e) {
			rtn = new JSONArray();
		}
		return rtn;
	}

	/**
	 * Returns the matched node's "children" without checking hasChild. A node without children
	 * therefore throws, and getTabs turns that into an empty array.
	 */
	private JSONArray getSubTabs(String parentId, JSONArray tabs) throws JSONException{
		for(int i=0; i < tabs.length(); i++){
			JSONObject item = tabs.getJSONObject(i);
			if(item.getString("id").equals(parentId))
				return item.getJSONArray("children");
			if(item.getBoolean("hasChild")){
				JSONArray rtn = getSubTabs(parentId, item.getJSONArray("children"));
				if(rtn != null)
					return rtn;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null id, for an id not in the tree, and when "tabs" is absent.
	 */
	public JSONObject getTabById(String id){
		JSONObject rtn = null;
		try {
			JSONArray tabs = config.getJSONArray("tabs");
			if(id != null)
				rtn = getSubTabById(id, tabs);
		}catch (JSONException e) {
		}
		return rtn;
	}
	
	private JSONObject getSubTabById(String parentId, JSONArray tabs) throws JSONException{
		for(int i=0; i < tabs.length(); i++){
			JSONObject item = tabs.getJSONObject(i);
			if(item.getString("id").equals(parentId))
				return item;
			if(item.getBoolean("hasChild")){
				JSONObject rtn = getSubTabById(parentId, item.getJSONArray("children"));
				if(rtn != null)
					return rtn;
			}
		}
		return null;
	}
	
	
	/**
	 * Replaces the whole tree and persists it at once.
	 */
	public void setTabs(JSONArray tabs){
		saveConfig("tabs", tabs);
	}
	
	/**
	 * Makes synchronous network requests for every node. Each recursive call catches its own
	 * JSONException, so a bad item stops only the rest of its own array level while the parent
	 * level carries on.
	 */
	public void cacheIcons(JSONArray tabs){
		try {
			for(int i=0; i<tabs.length(); i++){
				JSONObject item = tabs.getJSONObject(i);
				String customImage = item.getString("customImage");
				downloadIcons(customImage);
				if(item.getBoolean("hasChild")){
					JSONArray subTabs = item.getJSONArray("children");
					cacheIcons(subTabs);
				}
			}
		} catch (JSONException e) {
			 Log.e("Smartbi", e.getClass()+":"+e.getMessage());
		}
		return;
	}
	
	/**
	 * The two built-in image names and null are never downloaded.
	 */
	private void downloadIcons(String customImage){
		if(customImage == null || "PAGE.gif".equalsIgnoreCase(customImage) 
				  || "FOLDER.gif".equalsIgnoreCase(customImage))
			return;

		String url = Connector.getInstance().getUrl()+"/vision/img/catalogtree/"+customImage;
		File dir = getCurrentContext().getFileStreamPath("icons");
		if(!dir.exists()){
			dir.mkdir();
		}
        try {
              String path = dir.getCanonicalPath();
              String fileName = path+"/"+customImage;
              File file = new File(fileName);
              // Names that resolve outside the icons folder are skipped. For example, "../x.gif"
              // canonicalizes to the parent folder and fails this prefix test.
              if(!file.getCanonicalPath().startsWith(path + File.separator))
            	  return;
              // Creates subfolders for names such as "a/b.gif".
              file.getParentFile().mkdirs();
              // lastModified is 0 for a missing file, so the header asks for changes since the
              // epoch and a fresh download follows.
              long lastMod = 0;
              if(file != null){
            	  lastMod = file.lastModified();
              }
              
              HttpPost mPost = new HttpPost(url);
              // HTTP date format in GMT with an English locale. It is used both to build the
              // request header and to parse the Last-Modified reply.
              SimpleDateFormat sdf = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
              sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
              mPost.setHeader("If-Modified-Since", sdf.format(new Date(lastMod)));
              HttpResponse resp = Connector.getInstance().execute(mPost);
              int code = resp.getStatusLine().getStatusCode();
              // A 404 removes the cached copy. Any other status, such as 304, leaves the file
              // untouched.
              if(code == HttpStatus.SC_NOT_FOUND){
            	  if(file.exists())
            		  file.delete();
              }else if(code == HttpStatus.SC_OK){
            	  FileOutputStream fos = new FileOutputStream(file);
            	  try {
            		  resp.getEntity().writeTo(fos);
            	  } finally {
            		  fos.close();
            	  }
            	  // Stamping the file with the server's Last-Modified time makes the next
            	  // If-Modified-Since carry the server's clock rather than the local download
            	  // time.
            	  Header[] headers = resp.getHeaders("Last-Modified");
            	  if(headers != null && headers.length > 0){
            		  try {
						Date date = sdf.parse(headers[0].getValue());
						file.setLastModified(date.getTime());
            		  } catch (ParseException e) {
						 Log.e("Smartbi", ""+e.getMessage(), e);
            		  }
            	  }
              }
        } catch (IOException e) {
			 Log.e("Smartbi", e.getClass()+":"+e.getMessage());
        }
	}
	
	/**
	 * Reads from the same icons folder that downloadIcons fills, and shows the default icon when
	 * the file is missing or cannot be read.
	 */
	public void loadIconView(ImageView imageView, String customImage){
		try {
			File file = new File(context.getFilesDir(), "icons/"+customImage);
			BufferedInputStream is;
			is = new BufferedInputStream(new FileInputStream(file));
			imageView.setImageDrawable(Drawable.createFromStream(is, customImage));
			is.close();
		} catch (FileNotFoundException e) {
			imageView.setImageResource(R.drawable.default_icon);
		} catch (IOException e) {
			imageView.setImageResource(R.drawable.default_icon);
		}
	}
	
	/**
	 * Returns "" before any config is loaded, and null when the alias key is absent.
	 */
	public String getUserAlias(){
		String rtn = null;
		try {
			rtn = config == null ? "" : config.getString("userAlias");
		}catch (JSONException e) {
		}
		return rtn;
	}
	
	public void setUserAlias(String alias){
		saveConfig("userAlias", alias);
	}

	/**
	 * available() only sizes the buffer, and the loop reads to end of stream. A missing file gives
	 * an empty config. On a read or parse error an alert is shown and the fields keep their
	 * earlier values.
	 */
	public void reloadConfig(){
		try {
			FileInputStream fis = context.openFileInput(getConfigName());
			ByteArrayOutputStream baos = new ByteArrayOutputStream(fis.available());
			byte[] buff = new byte[1024];
			int readed;
			while((readed = fis.read(buff)) >= 0)
				baos.write(buff, 0, readed);
			fis.close();
			config = new JSONObject(baos.toString("UTF-8"));
			if(config.has("favorites"))
				favorites = config.getJSONArray("favorites");
			else
				favorites = new JSONArray();
		} catch (FileNotFoundException e) {
			config = new JSONObject();
			favorites = new JSONArray();
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}
		// Guarantees that neither field is null after any failure, so later calls can use them
		// without checks.
		if(config == null)
			config = new JSONObject();
		if(favorites == null)
			favorites = new JSONArray();
	}
	
	/**
	 * The in-memory config is updated before the write, so it keeps the new value even if the
	 * write fails. A null value removes the key, because JSONObject.put with null removes it.
	 */
	private void saveConfig(String name, Object value){
		FileOutputStream fos = null;
		try{
			config.put(name, value);
			fos = context.openFileOutput(getConfigName(), Context.MODE_PRIVATE);
			fos.write(config.toString().getBytes("UTF-8"));
			fos.close();
		}catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}finally{
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Each server index and orientation has its own file. For example, index "2" with orientation
	 * SENSOR_PORTRAIT uses "config.json.2.portrait", while index "1" with any other orientation uses plain
	 * "config.json". Without a context the plain name is always used.
	 */
	private String getConfigName(){
		String configName = "config.json";
		if(context != null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to "1". A "Demo" index gives "config.json.Demo", with ".portrait" appended
			// in sensor-portrait mode.
			String index = preferences.getString("ServerIndex", "1");
			if(!index.equals("1"))
				configName += "."+index;
			if(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
				configName += ".portrait";
			}
		}
		return configName;
	}
	
	/**
	 * Reloads because the config file name may change with orientation. Every setter saves at
	 * once, so nothing unsaved is lost.
	 */
	public void setOrientation(int orientation){
		this.orientation = orientation;
		reloadConfig();
	}

	/**
	 * True only when a context is set and the ServerIndex preference equals "Demo".
	 */
	public boolean isDemo(){
		if(context != null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String index = preferences.getString("ServerIndex", "1");
			return index.equals("Demo");
		}
		return false;
	}
	
	public String getDefaultOrientation(){
		// PHONE_TYPE_NONE is treated as a tablet and defaults to landscape.
		TelephonyManager telephonyManager = (TelephonyManager) getCurrentContext().getSystemService(Context.TELEPHONY_SERVICE); 
		// Needs a context. The result is a plain string, not an ActivityInfo constant.
		int phoneType = telephonyManager.getPhoneType();
		//是否为平板
		return (phoneType == TelephonyManager.PHONE_TYPE_NONE) ? "LANDSCAPE" : "PORTRAIT";
	}
	
	/**
	 * Null content, a missing file or invalid JSON all give an empty list. Other I/O errors show
	 * an alert and still leave a non-null list.
	 */
	public void loadOfflineList()
	{
		try {
			String content = Utility.getFileContent(Utility.getFilesDir(), "offline/offlinepagelist.json");
			if (content!=null)
				offlineList = new JSONArray(content); 
		} catch (FileNotFoundException e) {
			offlineList = new JSONArray();
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (JSONException e) {
			offlineList = new JSONArray();
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}
		if(offlineList == null)
			offlineList = new JSONArray();
	}
	
	/**
	 * Loads lazily, then searches linearly by id. An entry without "id" throws, which ends the
	 * search and returns null.
	 */
	public JSONObject getOffline(String id)
	{
		if (offlineList == null)
			this.loadOfflineList();
		try
		{
			for(int i = 0;i < this.offlineList.length(); i++)
			{
				JSONObject ol = offlineList.getJSONObject(i);
				if (ol.getString("id").equals(id))
				{
					return ol;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removes the pages whose alias equals name, except the entry with the given id, so the page
	 * being saved keeps its data.
	 */
	public void deleteSameNameOffline(String id, String name)
	{
		if (offlineList == null)
			this.loadOfflineList();
		try
		{
			for(int i = 0;i < this.offlineList.length(); i++)
			{
				JSONObject ol = offlineList.getJSONObject(i);
				if (ol.getString("alias").equals(name) && !ol.getString("id").equals(id))
				{
					Utility.removePage(ol.getString("id"));
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the entry with the same id or appends a new one, then rewrites the whole list file.
	 * If the offline folder does not exist, opening the stream throws, and that is shown as an
	 * alert.
	 */
	public void addOffline(JSONObject offline){
		if (offlineList == null)
			this.loadOfflineList();
		FileOutputStream fos = null;
		boolean findFlag = false;
		try{
			for (int i = 0;i<offlineList.length();i++){
				JSONObject obj = offlineList.getJSONObject(i);
				if (obj.getString("id").equals(offline.getString("id"))){
					offlineList.put(i, offline);
					findFlag = true;
					break;
				}
			}
				
			if (!findFlag)
				offlineList.put(offline);
			//存本地
			File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");
			fos = new FileOutputStream(file);
			fos.write(offlineList.toString().getBytes("UTF-8"));
			fos.close();
		}catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}finally{
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Clears the list in memory before writing, so it stays empty even if the write fails. This
	 * method only writes the list file.
	 */
	public void reomveAllOffline(){
		FileOutputStream fos = null;
		try{
			//清空内存中所有页面
			offlineList  = new JSONArray();
			//清空本地保持的所有页面信息
			File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");
			fos = new FileOutputStream(file);
			fos.write(offlineList.toString().getBytes("UTF-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}finally{
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Rebuilds the list without every entry matching id. The counter j keeps the kept entries
	 * packed from index 0.
	 */
	public void removeOffline(String id){
		if (offlineList == null)
			this.loadOfflineList();
		FileOutputStream fos = null;
		try{
			JSONArray newOfflineList = new JSONArray();
			for (int i = 0,j=0;i<offlineList.length();i++){
				JSONObject obj = offlineList.getJSONObject(i);
				if (!obj.getString("id").equals(id)){
					newOfflineList.put(j, obj);
					j++;
				}
			}
			offlineList = newOfflineList;
			//存本地
			File file = new File(Utility.getFilesDir(), "offline/offlinepagelist.json");
			fos = new FileOutputStream(file);
			fos.write(offlineList.toString().getBytes("UTF-8"));
			fos.close();
		}catch (JSONException e) {
			((BaseActivity)context).showAlert(e);
		} catch (FileNotFoundException e) {
			((BaseActivity)context).showAlert(e);
		} catch (UnsupportedEncodingException e) {
			((BaseActivity)context).showAlert(e);
		} catch (IOException e) {
			((BaseActivity)context).showAlert(e);
		}finally{
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Stores the reference it is given. The array stays null until this is called.
	 */
	public void setSystemConfig(JSONArray config){
		systemConfig = config;
	}
	
	/**
	 * Returns the value of the first matching key. An entry that is malformed is logged and
	 * skipped while the scan continues. Returns null when the array is unset or no key matches.
	 */
	public String getSystemConfigItem(String key){
		if (systemConfig!=null)
		{
			String rst = null;
			for (int i = 0;i<systemConfig.length();i++){
				JSONObject obj;
				try {
					obj = systemConfig.getJSONObject(i);
					String tempKey = obj.getString("key");
					String tempValue = obj.getString("value");
					if (key.equals(tempKey)){
						rst = tempValue;
						break;
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return rst;
		}
		return null;
	}
}
