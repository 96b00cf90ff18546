/*
 * Static helpers shared across the app: two thread pools, a handler and a timer for running work,
 * file helpers rooted at the storage folder that getFilesDir creates, and JSON, screen and
 * resource lookups. The offline flow is downloadPage. It fetches a page's zip through Connector,
 * unpacks it under offline/<id> and records catalog details in Config. It then recurses through
 * the ids listed in that page's pagerelation.json. getOfflineList and removePage later read and
 * delete those folders. Zip entries and related ids pass through isInsideDir, so each path written
 * or followed stays within its target folder.
 */
package cn.com.alvevan.core;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.com.alvevan.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	public static List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Built when the class loads, so this no-arg Handler binds to the Looper of the thread that
	 * first touches Utility; post runs work on that thread.
	 */
	private static Handler handler = new Handler();
	
	/**
	 * Up to five submitted tasks run at once; further ones wait in the pool's queue.
	 */
	private static ExecutorService parallelExecutor = Executors.newFixedThreadPool(5);
	
	/**
	 * One worker thread, so tasks given to queueExecute run one at a time in submission order.
	 */
	private static ExecutorService queueExecutor = Executors.newFixedThreadPool(1);

	/**
	 * A Timer runs all its tasks on one background thread, so a slow task delays every other task
	 * scheduled through getTimer.
	 */
	private static Timer timer = new Timer();
	
	/**
	 * Returns at once; call get on the Future to wait for the result or to see an exception thrown
	 * by the callable.
	 */
	public static <T> Future<T> parallelExecute (Callable<T> callable) {
		return parallelExecutor.submit(callable);
	}
	
	public static <T> Future<T> queueExecute (Callable<T> callable) {
		return queueExecutor.submit(callable);
	}
	
	/**
	 * A collection or object array keeps its elements, and a lone Boolean, Number or String
	 * becomes a one-element array, so "a" gives ["a"] and 5 gives [5]; any other type returns
	 * null.
	 */
	public static String obj2JsonStr(Object obj) {
		String s = null;
		if (obj instanceof Collection) {
			Collection<?> temp = (Collection<?>)obj;
			s = new JSONArray(temp).toString();
		} else if (obj.getClass().isArray()) {
			List<?> temp = Arrays.asList((Object[])obj);
			s = new JSONArray(temp).toString();
		} else if (obj instanceof Boolean || obj instanceof Number || obj instanceof String) {
			List<?> temp = Arrays.asList(obj);
			s = new JSONArray(temp).toString();
		}
		return s;
	}

	
	
	/**
	 * Each top-level call starts a fresh visited list, so pages fetched by an earlier call are
	 * downloaded again if related.
	 */
	public static boolean downloadPage (final Context context, final String id) throws IOException, JSONException {
		List<String> pageList = new ArrayList<String>();
		return downloadPage(context, id, pageList);
	}
	
	/**
	 * Returns false, writing nothing, when the server answers anything but 200. Otherwise it
	 * returns true even when a related page's download returns false, since those results are not
	 * checked. pageList holds the ids visited in this run and stops cycles: if A lists B and B
	 * lists A, each is downloaded once.
	 */
	protected static boolean downloadPage (final Context context, final String id, List<String> pageList) throws IOException, JSONException {
		String url = Connector.getInstance().getUrl() + "/vision/downloadOffline?pageId=" + id;
		HttpGet get = new HttpGet(url);
		HttpResponse response = Connector.getInstance().execute(get);
		StatusLine statusLine = response.getStatusLine();
		int code = statusLine.getStatusCode();
		if (code == HttpStatus.SC_OK) {
			// The whole zip is saved to disk before extraction and deleted once every entry is
			// written.
			File file = new File(getFilesDir(), "offline_" + id + ".zip");
			FileOutputStream fos = new FileOutputStream(file);
			try {
				response.getEntity().writeTo(fos);
			} finally {
				fos.close();
			}
			
			File dir = new File(getFilesDir(), "offline/" + id);
			// An existing folder is emptied (deleteDir keeps the folder itself), so files from an
			// older copy of the page do not survive.
			if (dir.exists()) {
				deleteDir(dir);
			} else {
				dir.mkdirs();
			}
			
			FileInputStream fin = new FileInputStream(file);
			ZipInputStream zip = new ZipInputStream(fin);
			try {
				ZipEntry entry = zip.getNextEntry();
				byte[] buff = new byte[4096];
				while (entry != null) {
					// A name that resolves outside offline/<id>, such as "../other/x", fails the
					// check below and ends the whole download with an IOException.
					File fileItem = new File(getFilesDir(), "offline/" + id + "/" + entry.getName());
					if (!isInsideDir(fileItem, dir)) {
						throw new IOException("Invalid zip entry: " + entry.getName());
					}
					// Parents are created first because an archive may list a file before, or
					// without, an entry for its folder.
					fileItem.getParentFile().mkdirs();
					// A directory entry only creates its directory; it has no content to write.
					if (entry.isDirectory()) {
						fileItem.mkdirs();
						entry = zip.getNextEntry();
						continue;
					}
					FileOutputStream fos1 = new FileOutputStream(fileItem);
					try {
						while(true) {
							int readed = zip.read(buff);
							if (readed < 0) {
								break;
							}
							fos1.write(buff, 0, readed);
						}
					} finally {
						fos1.close();
					}
					
					entry = zip.getNextEntry();
				}
			} finally {
				zip.close();
				fin.close();
			}
			file.delete();
			
			//保存图册信息
			try {
				// Catalog details are best effort: any failure here is printed, and the page still
				// counts as downloaded, only without a Config entry. The entry keeps id, alias and
				// type, plus customMobileImage only when the result has it.
				InvokeResult ret = Connector.getInstance().remoteInvoke("CatalogService", "getCatalogElementById", new String[]{id});
				if (ret.isSucceed()) {
					JSONObject result = (JSONObject)ret.getResult();
					JSONObject obj = new JSONObject();
					obj.put("id", id);
					obj.put("alias", result.get("alias"));
					obj.put("type", result.get("type"));
					
					if (result.has("customMobileImage")) {
						obj.put("customMobileImage", result.get("customMobileImage"));
					}
					
					Config.getInstance().addOffline(obj);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// Recorded before recursing, so a related page that points back here is skipped.
			pageList.add(id);
			List<String> pageIds = getRelationPage(context, id);
			for (String subPageId : pageIds) {
				// A related id that would resolve outside the offline folder, such as "../x", is
				// skipped.
				if (!pageList.contains(subPageId) && isInsideDir(new File(getFilesDir(), "offline/" + subPageId), new File(getFilesDir(), "offline")))
				{	
					downloadPage(context, subPageId, pageList);
				}
			}
			
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * On each call this creates whatever is missing: the alvevan root, an empty .nomedia file that
	 * Android's media scanner treats as "skip this folder", and the offline subfolder. Failures
	 * while creating them are ignored. The root is on external storage when its state is
	 * "mounted", else under the data directory.
	 */
	public static File getFilesDir () {
		File root;
		
		if ("mounted".equals(Environment.getExternalStorageState())) {
			root = Environment.getExternalStorageDirectory();
		} else {
			root = Environment.getDataDirectory();
		}
		
		root = new File(root, "alvevan");
		if (!root.exists()) {
			root.mkdir();
		}
		
		File nomedia = new File(root, ".nomedia");
		if (!nomedia.exists()) {
			try {
				FileOutputStream out = new FileOutputStream(nomedia);
				out.close();
			} catch (IOException e) {}
		}
		
		File fileItem = new File(root, "offline");
		if (!fileItem.exists()){
			fileItem.mkdirs();
		}
		
		return root;
	}
	
	/**
	 * Names of page folders under offline, skipping plain files and the spreadsheetGlobal folder;
	 * a missing offline folder gives an empty array.
	 */
	public static String[] getOfflineList() {
		File offline = new File(getFilesDir(), "offline");
		if (offline.exists()) {
			List<String> tempList = new ArrayList<String>();
			File[] items = offline.listFiles();
			for (int i = 0; i < items.length; i++) {
				if (items[i].isDirectory()) {
					String name = items[i].getName();
					//排除全局分析
					if (!"spreadsheetGlobal".equals(name)) {
						tempList.add(name);
					}
				}
			}
			
			String[] rtn = new String[tempList.size()];
			return tempList.toArray(rtn);
		} else {
			return new String[0];
		}
	}
	
	/**
	 * Deletes the leftover zip, empties the page folder, then removes the folder itself. The
	 * result is false if a delete failed, and true when nothing was there.
	 */
	public static boolean removePage (String id) {
		boolean result = true;
		File file = new File(getFilesDir(), "offline_" + id + ".zip");
		if (file.exists()) {
			file.delete();
		}
		
		File file1 = new File(getFilesDir(), "offline/" + id);
		if (file1.exists()) {
			result = deleteDir(file1);
			if (result) {
				result = file1.delete();
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes everything inside, depth first, but leaves the folder itself; stops at the first
	 * failed delete and returns false. A missing folder returns true.
	 */
	public static boolean deleteDir (File file) {
		boolean result = true;
		if (file.exists()) {
			File[] items = file.listFiles();
			for (File fileItem : items) {
				if (fileItem.isDirectory()) {
					result = deleteDir(fileItem);
				}
				if (result) {
					result = fileItem.delete();
				}
				if (!result) {
					break;
				}
			}
		} 
		
		return result;
	}
	
	/**
	 * toDir must already exist; subfolders are created as reached and same-named files are
	 * overwritten.
	 */
	public static void copyDir (File fromDir, File toDir) throws IOException {
		for (File fromItem : fromDir.listFiles()) {
			File toItem = new File(toDir, fromItem.getName());
			if (fromItem.isDirectory()) {
				if (!toItem.exists()) {
					toItem.mkdir();
				}
				copyDir(fromItem, toItem);
			} else {
				copyFile(fromItem, toItem);
			}
		}
		
	}
	
	public static void copyFile (File fromFile, File toFile) throws IOException {
		InputStream inStream = new FileInputStream(fromFile);
		FileOutputStream fos = new FileOutputStream(toFile);
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				int readed = inStream.read(buffer);
				if (readed < 0) {
					break;
				}
				fos.write(buffer, 0, readed);
			}
		} finally {
			fos.close();
			inStream.close();
		}
	}
	
	/**
	 * Reads offline/<id>/pagerelation.json as a JSON array of page ids, so ["p2","p3"] gives [p2,
	 * p3]; a missing file gives an empty list.
	 */
	protected static List<String> getRelationPage (Context context, String id) throws IOException, JSONException {
		List<String> rtn = new ArrayList<String>();
		String content = getFileContent(getFilesDir(), "offline/" + id + "/pagerelation.json");
		if (content != null) {
			JSONArray pageList = new JSONArray(content);
			for (int i = 0; i < pageList.length(); i++) {
				rtn.add(pageList.getString(i));
			}
		}
		return rtn;
	}
	
	/**
	 * Returns null for a missing file, otherwise the whole contents decoded as UTF-8; available()
	 * only sizes the first buffer.
	 */
	public static String getFileContent (File dir, String fileName) throws IOException {
		File file = new File(dir, fileName);
		String content = null;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(fis.available());
			byte[] buf = new byte[1024];
			
			try {
				while(true) {
					int readed = fis.read(buf);
					if (readed < 0) {
						break;
					}
					baos.write(buf, 0, readed);
				}
			} finally {
				fis.close();
			}
			
			content = baos.toString("UTF-8");
		}
		return content;
	}
	
	/**
	 * Replaces the handler only when it is null, so it keeps the Looper of whichever thread built
	 * it first.
	 */
	public static void initHandler () {
		if(Utility.handler == null){
			Utility.handler = new Handler();
		}
	}
	
	public static void post(Runnable r) {
		handler.post(r);
	}
	
	public static Timer getTimer () {
		return timer;
	}
	
	/**
	 * Compares the default display's pixel width and height; a square screen counts as portrait.
	 */
	public static boolean isPortrait(Activity activity){
	    DisplayMetrics dm = new  DisplayMetrics();
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		boolean rtn = true;
		if (width > height) {
			rtn = false;
		}
		return rtn;
	}
	
	/**
	 * "2" and "3" pick the second and third resource; any other value, "1" and null included,
	 * falls back to the first, as in the two lookups below.
	 */
	public static int getDefaultServerRes(String serverIndex){
		int serverResIdx = R.string.DEFAULT_SERVER_ADDR1;
		if("2".equals(serverIndex)){
	    	serverResIdx = R.string.DEFAULT_SERVER_ADDR2;
	    }else if("3".equals(serverIndex)){
	    	serverResIdx = R.string.DEFAULT_SERVER_ADDR3;
	    }
		return serverResIdx;
	}		
	
	public static int getDefaultUserNameRes(String serverIndex){
		int userNameResIdx = R.string.DEFAULT_USER_NAME1;
		if("2".equals(serverIndex)){
			userNameResIdx = R.string.DEFAULT_USER_NAME2;
	    }else if("3".equals(serverIndex)){
	    	userNameResIdx = R.string.DEFAULT_USER_NAME3;
	    }
		return userNameResIdx;
	}
	
	
	public static int getDefaultPasswordRes(String serverIndex){
		int passwordResIdx = R.string.DEFAULT_PASSWORD1;
		if("2".equals(serverIndex)){
			passwordResIdx = R.string.DEFAULT_PASSWORD2;
	    }else if("3".equals(serverIndex)){
	    	passwordResIdx = R.string.DEFAULT_PASSWORD3;
	    }
		return passwordResIdx;
	}
	
	/**
	 * Entries ending in "/" are skipped and folders come from mkdirs on each file's parent;
	 * backslashes become slashes. A leading slash is appended straight to the folder path, so
	 * "/a.txt" lands at <dir>/a.txt. The stream is closed on return or rejection, so the caller
	 * must not reuse it.
	 */
	public static void unzip (ZipInputStream zip, File dir) throws IOException, FileNotFoundException {
		dir.mkdirs();
		
		String path = dir.getCanonicalPath();
		ZipEntry entry =  zip.getNextEntry();
		byte[] buff = new byte[4096];
		while (entry != null) {
			if (!entry.getName().endsWith("/")) {
				String fileName = entry.getName().replace("\\", "/");
				File file = null;
				if(fileName.startsWith("/")) {
					fileName=path+fileName;
				}else{
					fileName=path+"/"+fileName;
				}
				file = new File(fileName);
				if (!isInsideDir(file, dir)) {
					// Closed before throwing so the rejected archive does not stay open.
					zip.close();
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				file.getParentFile().mkdirs();
				OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
				while (true) {
					int readed = zip.read(buff);
					if (readed < 0) {
						break;
					} 
					os.write(buff, 0, readed);
				}
				os.close();
			}
			entry = zip.getNextEntry();
		}
		zip.close();
	}
	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator keeps a sibling
	 * such as /x/offline2 from passing as inside /x/offline; dir itself also fails, since its path
	 * lacks the trailing separator.
	 */
	private static boolean isInsideDir(File file, File dir) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Scales dp by densityDpi over the 160 dpi baseline, multiplying first so integer division
	 * truncates only once: at 240 dpi, 5 dp gives 1200 / 160 = 7.
	 */
	public static int getPixelsFromDp(Activity context, int size) {
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi * size / DisplayMetrics.DENSITY_DEFAULT;
	}
}
