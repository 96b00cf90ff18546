/*
 * Keeps one shared HTTP session to a report server, logs users in with an offline fallback, sends
 * remote method calls to the server's servlet and fetches offline report packages. A login first
 * reads two text files from the server, which set the spreadsheet version flag and whether
 * requests are encoded. It then asks the server whether the session already belongs to the user,
 * calls the login or user-creation method if not, and finally registers the device through
 * checkUUID. The file prevLogin.log holds a failure count line and, after a successful online
 * login, a Base64 MD5 digest line; reaching maxLoginFailCount wipes offline data. Callers reach
 * the object through getInstance, which rebuilds it when the server address changes, and remote
 * calls go through the synchronized internalInvoke on the shared httpClient and its cookies.
 */
package cn.com.alvevan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import cn.com.alvevan.LoginViewActivity;
import cn.com.alvevan.R;
import cn.com.alvevan.RegisterActivity;
import cn.com.alvevan.plugin.ISmartbiPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector
{
	
	/**
	 * Failure count at which offline files, offline entries and the local database are cleared.
	 * The stored count plus one is compared with it, so with 5 the wipe happens on the attempt
	 * made while the file already records 4 failures.
	 */
	public static int maxLoginFailCount = 5;
	
	/**
	 * Shared instance; getInstance(String) and init replace it when the address changes, and
	 * refresh clears it.
	 */
	private static Connector instance = null;
	
	private String url = null;
	/**
	 * Full servlet address that internalInvoke posts to; the constructor and setUrl derive it from
	 * url so the two stay in step.
	 */
	private String servletURL = null;
	private String userName;
	private String password;
	/**
	 * Name reported by the server for the current user when it differs from userName; cacheAlias
	 * sets it, and the isLoginAs check uses it instead of userName while it is non-empty.
	 */
	private String crUserName;
	private String userId;
	private String userAliase;
	private String createType;
	/**
	 * Set when a login attempt fails to connect in time, so a caller can tell that an offline
	 * result came from a timeout rather than from having no network.
	 */
	private boolean isConnectTimeout = false;
	private boolean connected;
	/**
	 * Set to true on paths that have already shown a toast or opened the registration screen, and
	 * reset to false before each fresh server login; callers read it through isPreventAlert.
	 */
	private boolean preventAlert;
	/**
	 * When true, internalInvoke packs each call into one "encode" field and decodes the reply;
	 * every login sets it again from the server's ipadencode.txt.
	 */
	private boolean isEncode = false;
	/**
	 * Detected lazily by the first login after construction or after close, from packageinfo.txt;
	 * getSubPages picks its service calls from it.
	 */
	private int spreadsheetVersion = -1;//-1:初始化中  0:普通版本  1:一键分析版本
	
	/**
	 * Client built in the constructor with 3-second connect and read timeouts; its cookie store
	 * carries the server session and is also lent to the clients built in execute.
	 */
	DefaultHttpClient httpClient = null;
	
	public boolean isConnectTimeout()
	{
		return isConnectTimeout;
	}
	
	public void setConnectTimeout(boolean isConnectTimeout)
	{
		this.isConnectTimeout = isConnectTimeout;
	}
	//是否为一健分析版本
	public boolean isSpreadsheetVersion(){
		return spreadsheetVersion == 1;
	}
	public DefaultHttpClient getHttpClient()
	{
		return httpClient;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
		// Keeps servletURL in step with url, so the next internalInvoke posts to the new server.
		this.servletURL = url + "/vision/RMIServlet";
	}
	
	/**
	 * Sets the three social-login identity fields together; setOfflineLogin passes nulls for all
	 * three to clear them.
	 */
	private void setLoginInfoSNS(String id, String name, String aliase){
		userId = id;
		userName = name;
		userAliase = aliase;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	public boolean isPreventAlert() {
		return preventAlert;
	}
	public void setPreventAlert(boolean preventAlert) {
		this.preventAlert = preventAlert;
	}
	
	public void setOfflineLogin(){
		setLoginInfoSNS(null, null, null);
	}
		
	public LoginResult login(String name, String password) throws IOException,
			JSONException
	{
    	// Stores the credentials first because the shared flow reads them from fields, and
    	// remoteInvoke later reuses the same fields for an automatic re-login.
    	this.userName = name;
    	this.password = password;
    	return loginByUserNameAndPassword();
	}
	
	/**
	 * Checks a password offline against the stored digest when in demo mode or without an active
	 * network; otherwise probes the server, checks for an existing session, logs in, registers the
	 * device, then caches user data and offline pages. Synchronized, so a re-login started from
	 * remoteInvoke on another thread waits for a running one.
	 */
	public synchronized LoginResult loginByUserNameAndPassword() throws IOException, JSONException
	{
		LoginResult rtn;
		// Record file: first line is the failure count, optional second line is the Base64 MD5
		// digest of the user name, CRLF and the password.
		File prevLogined = new File(Utility.getFilesDir(),
		"prevLogin.log");
		if (Config.getInstance().isDemo() || !checkNetWorkStatus())
		{
			if (!prevLogined.exists())
			{
				// With no record of an earlier login there is nothing to compare against, so the
				// file is created with a count of 1 and the login fails.
				updateLoginError(prevLogined, 1, null);				
				return LoginResult.FAIL;
			}
			// An empty password cannot be checked offline, so the caller has to show the login
			// window.
			if (StringUtil.isNullOrEmpty(this.password))
			{
				return LoginResult.NEEDLOGINWINDOW;
			}
			return verifyPassword(prevLogined);
		}
		if (StringUtil.isNullOrEmpty(this.userName))
			return LoginResult.NEEDLOGINWINDOW;
		try
		{
			// The plugin is told about the login before any network request and receives the
			// password as entered.
			ISmartbiPlugin plugin = Config.getInstance().getPlugin();
			if ( plugin != null ){
				plugin.onBeforeLogin(url, userName, password);
			}
			// Runs only while the version is unknown (-1); any body mentioning Spreadsheet or
			// xQuery gives version 1, and any other body or a non-200 status gives version 0.
			if (spreadsheetVersion < 0)
			{
				//判断是否为一健分析版本
				HttpGet httpGet = new HttpGet(url + "/vision/packageinfo.txt");
			    HttpResponse response = httpClient.execute(httpGet);

		        StatusLine statusLine = response.getStatusLine();
		        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
		        {
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();
		            String responseString = out.toString("UTF-8");
		            
		            if(responseString.contains("Spreadsheet") || responseString.contains("xQuery")){
		            	spreadsheetVersion = 1;
		            }else{
		            	spreadsheetVersion = 0;
		            }
		        }else{
		        	spreadsheetVersion = 0;
		        }
			}
			// Reset and read again on every login, so a change on the server is picked up; only a
			// body exactly equal to "encode" turns encoding on, and a non-200 answer leaves it
			// off.
			isEncode = false;
			HttpGet httpGet = new HttpGet(url + "/vision/ipadencode.txt");
		    HttpResponse response = httpClient.execute(httpGet);
	        StatusLine statusLine = response.getStatusLine();
	        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
	        {
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString("UTF-8");
	            if ("encode".equals(responseString))
	            {
	            	isEncode = true;
	            }
	        }
	        
		    InvokeResult ret;
		    // Asks whether the server session behind the shared cookies already belongs to this
		    // user, using the server-reported name when cacheAlias found one that differs.
		    if (crUserName != null && !"".equals(crUserName))
		    {
		    	ret = internalInvoke("UserService",
		    			"isLoginAs",
		    			Utility.obj2JsonStr(new String[]{crUserName}));	
		    }
		    else
		    {
		    	ret = internalInvoke("UserService",
		    			"isLoginAs",
		    			Utility.obj2JsonStr(new String[]{userName}));
		    }
            // A true answer means the session is still valid, so only the device check runs again;
            // its SUCCEED becomes ALREADY and the plugin is sent back to the last page.
            if (ret != null && ret.isSucceed() && (Boolean) ret.getResult())
            {
            	rtn = checkUUID();
				if (rtn == LoginResult.SUCCEED)
				{
					rtn = LoginResult.ALREADY;
	                if ( plugin != null){
	                	plugin.updateGoBackPage("lastLeavePage");
	                }
				}
            }
            else
            {
            	// Clears the flags so they describe only this attempt before the server login
            	// call.
            	connected = false;
				preventAlert = false;
				isConnectTimeout = false;
            	ret = internalInvoke("CloudReportModule",
        				"login",
        				Utility.obj2JsonStr(new String[]{userName, password}));
            	// The server's true answer is not enough: the device must also pass checkUUID
            	// before user data, configuration and offline pages are loaded.
            	if (ret != null && ret.isSucceed() && (Boolean) ret.getResult())
                {
                	rtn = checkUUID();
    				if (rtn == LoginResult.SUCCEED)
    				{
    	                cacheAlias();
    	                cacheSystemConfig();
    	                AIUtility.getInstance().connect();
    					downloadOfflinePagesByUser(false);
    					if ( plugin != null){
    						plugin.updateGoBackPage("homePage");
    						plugin.afterLogin(userName);
    					}
    					try
    					{
    				        // Replaces the record with count 0 and the digest of name, CRLF and
    				        // password; the following updateLoginError rewrites it with count 0
    				        // while carrying the digest line over, which a later offline
    				        // verifyPassword compares against.
    				        prevLogined.delete();
    						MessageDigest md5 = MessageDigest.getInstance("MD5");
    						md5.update((userName + "\r\n" + password).getBytes("UTF-8"));
    						String d = 0 + "\r\n" + Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
    				        FileOutputStream fos = new FileOutputStream(prevLogined);
    				        fos.write(d.getBytes("UTF-8"));
    				        fos.close();
    				        updateLoginError(prevLogined, 0, null); 	
    					}
    					catch (NoSuchAlgorithmException e)
    					{
    						// Without MD5 the record cannot be written, so the login is reported
    						// as failed even though the server accepted it.
    						return LoginResult.FAIL;
    					}
    	                
    				}
                }
                else
                {
                	// The server's "result" text chooses the branch: the literal "false" is a
                	// wrong password and raises the local failure count, while any other text is
                	// shown to the user as a toast.
                	String msg = ret.getOriginalResult().optString("result");
    				if ("false".equals(msg))
    				{
    					String c = null;
    					BufferedReader reader = null;
    					try
    					{
    						try
    						{
    							reader = new BufferedReader(new FileReader(
    									prevLogined));
    							c = reader.readLine();
    						}
    						catch (Exception e)
    						{}
    						// A missing or empty record file starts the count at 1.
    						if (c == null)
    						{
    							updateLoginError(prevLogined, 1, null);
    							
    						}
    						else
    						{
    							// Example: the file holds 4, and 4 + 1 = 5 reaches the limit, so a
    							// task that deletes the offline folder, offline entries and
    							// database is handed to Utility.post, and the plugin is told about
    							// the lockout.
    							if ((Integer.parseInt(c) + 1) >= maxLoginFailCount)
    							{
    								Utility.post(new Runnable()
    								{
    									public void run()
    									{
    				        		
    										Utility.deleteDir(new File(
    												Utility.getFilesDir(),
    												"offline"));
    										Config.getInstance()
    												.reomveAllOffline();
    										DatabaseHelper.getInstance(
    												Config.getInstance()
    														.getCurrentContext())
    												.cleanAll();
    										ISmartbiPlugin plugin = Config.getInstance().getPlugin();
    										if ( plugin != null ){
    											plugin.afterMaxLoginFail(userName);
    										}
    									}
    								});
    							}
    							// The new count is stored whether or not the wipe was scheduled,
    							// and the digest line is carried over by updateLoginError.
    							updateLoginError(prevLogined, Integer
    									.parseInt(c) + 1, null);
    						}
    					}
    					catch (Exception e)
    					{}
    					finally
    					{
    						if (reader != null)
    							reader.close();
    					}
    				}
    				else
    				{
                    	Log.i("smartbi", msg);
                    	// Marks that a message is already on screen, since the server's text is
                    	// shown as a toast.
                    	preventAlert = true;
        				Utility.post(new Runnable() {
        					public void run() {
        						Toast.makeText(Config.getInstance().getCurrentContext(),
        								msg, Toast.LENGTH_LONG).show();
        					}
        				});
    				}
    				rtn = LoginResult.FAIL;
                }
            }
		}
		catch (ConnectTimeoutException e)
		{
			// A connect timeout falls back to the same offline check as having no network, with
			// the flag set so callers can tell the two apart.
			isConnectTimeout = true;
			if (!prevLogined.exists())
			{
				updateLoginError(prevLogined, 1, null);
				
				return LoginResult.FAIL;
			}
			
			if (StringUtil.isNullOrEmpty(password))
				rtn = LoginResult.NEEDLOGINWINDOW;
			else
				rtn = verifyPassword(prevLogined);
		}
		catch (IOException e)
		{
			// Other I/O errors are logged and rethrown unchanged.
			Log.e("smartbi", e.getMessage(), e);
			throw e;
		}
		return rtn;
	}

	/**
	 * Recomputes the digest from the current userName and password and compares it with the stored
	 * second line. A match resets the count to 0 and returns OFFLINE; a mismatch raises the count
	 * and may wipe offline data. Example: the file holds 2 and a digest, a wrong password writes 3
	 * and the same digest and returns FAIL.
	 */
	private LoginResult verifyPassword(File prevLogined)
			throws FileNotFoundException, IOException,
			UnsupportedEncodingException
	{
		BufferedReader reader = new BufferedReader(new FileReader(prevLogined));
		try
		{
			String c = reader.readLine();
			if (c == null)
			{
				// An empty file carries no count, so it is reset to 1 and the login fails.
				updateLoginError(prevLogined, 1, null);
				return LoginResult.FAIL;
			}
			String p = reader.readLine();
			if (p == null)
			{
				// Without a digest line there is nothing to compare, so the count is kept
				// unchanged and the login fails.
				updateLoginError(prevLogined, Integer.parseInt(c), null);
				return LoginResult.FAIL;
			}
			try
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update((userName + "\r\n" + password).getBytes("UTF-8"));
				String d = Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
				if (!p.equals(d))
				{
					updateLoginError(prevLogined, Integer.parseInt(c) + 1, p);
					// At the limit a toast is shown, the offline folder is deleted on a new
					// thread, and the database and offline entries are cleared at once.
					if (Integer.parseInt(c) + 1 >= maxLoginFailCount)
					{
						Activity context = (Activity) Config.getInstance()
								.getCurrentContext();
						Toast.makeText(context,
								R.string.INPUT_PWD_MANAY_TIMES,
								Toast.LENGTH_LONG).show();
						new Thread()
						{
							public void run()
							{
								Utility.deleteDir(new File(Utility
										.getFilesDir(), "offline"));
							}
						}.start();
						DatabaseHelper.getInstance(context).cleanAll();
						Config.getInstance().reomveAllOffline();
					}
					d = (Integer.parseInt(c) + 1) + "\r\n" + p;
					FileOutputStream fos = new FileOutputStream(prevLogined);
					fos.write(d.getBytes("UTF-8"));
					fos.close();
					return LoginResult.FAIL;
				}
			}
			catch (NoSuchAlgorithmException e1)
			{
				return LoginResult.FAIL;
			}
			// On a match the count goes back to 0 and the digest is kept for the next offline
			// login.
			updateLoginError(prevLogined, 0, p);
			return LoginResult.OFFLINE;
		}
		finally
		{
			// Closing in finally covers every early return above.
			reader.close();
		}
	}
	
	/**
	 * 针对SNS登录
	 * @param userAliase 用户别名
	 * @throws IOException
	 * @throws JSONException
	 */
	public LoginResult login(String userId, String userName, String userAliase) throws IOException,
			JSONException
	{
		// Social login: the identity comes from outside and no password is sent; createType "app"
		// is passed to the server when an account has to be created.
		this.userId = userId;
    	this.userName = userName;
    	this.userAliase = userAliase;
    	this.createType = "app";
    	return login();
	}
	
	/**
	 * Same probing and existing-session check as the password login, but without an offline
	 * fallback; when no session exists the server is asked to create or confirm the user and
	 * folder instead of checking a password.
	 */
	public LoginResult login() throws IOException, JSONException
	{
		LoginResult rtn;
		File prevLogined = new File(Utility.getFilesDir(),
				"prevLogin.log");
		
		// Same once-per-instance version detection as in the password login.
		if (spreadsheetVersion < 0)
		{
			//判断是否为一健分析版本
			HttpGet httpGet = new HttpGet(url + "/vision/packageinfo.txt");
		    HttpResponse response = httpClient.execute(httpGet);

	        StatusLine statusLine = response.getStatusLine();
	        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
	        {
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString("UTF-8");
	            
	            if(responseString.contains("Spreadsheet") || responseString.contains("xQuery")){
	            	spreadsheetVersion = 1;
	            }else{
	            	spreadsheetVersion = 0;
	            }
	        }else{
	        	spreadsheetVersion = 0;
	        }
		}
		
		isEncode = false;
        HttpGet httpGet = new HttpGet(url + "/vision/ipadencode.txt");
        HttpResponse response = httpClient.execute(httpGet);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString("UTF-8");
            if ("encode".equals(responseString))
            {
            	isEncode = true;
            }
        }
        
	    InvokeResult ret;
	    if (crUserName != null && !"".equals(crUserName))
	    {
	    	ret = internalInvoke("UserService",
	    			"isLoginAs",
	    			Utility.obj2JsonStr(new String[]{crUserName}));	
	    }
	    else
	    {
	    	ret = internalInvoke("UserService",
	    			"isLoginAs",
	    			Utility.obj2JsonStr(new String[]{userName}));
	    }
        // An existing session needs only the device check, and a SUCCEED from it is reported as
        // ALREADY.
        if (ret != null && ret.isSucceed() && (Boolean) ret.getResult())
        {
        	rtn = checkUUID();
			if (rtn == LoginResult.SUCCEED)
			{
				rtn = LoginResult.ALREADY;
			}
        }
        else
        {
        	//SNS登陆注册
        	connected = false;
			preventAlert = false;
			isConnectTimeout = false;
        	// Arguments are id, name, alias, creation type and two empty strings; a true result
        	// means the account is ready.
        	ret = internalInvoke("CloudReportModule",
    				"createUserAndFolder",
    				Utility.obj2JsonStr(new String[]{userId, userName, userAliase, createType, "",""}));
        	if (ret != null && ret.isSucceed() && (Boolean) ret.getResult())
        	{
        		rtn = checkUUID();
				if (rtn == LoginResult.SUCCEED)
				{
	                cacheAlias();
	                cacheSystemConfig();
					downloadOfflinePagesByUser(false);
					// Set again here although a SUCCEED from checkUUID has already set it.
					connected = true;
				}
        	}
        	else
        	{
            	String msg = ret.getOriginalResult().optString("result");
				// A "false" result counts as a failed attempt in the same record and against the
				// same limit as a password login; a missing file is created with count 1.
				if ("false".equals(msg))
				{
					if (!prevLogined.exists())
					{
						updateLoginError(prevLogined, 1, null);
						return LoginResult.FAIL;
					}
					String c = null;
					BufferedReader reader = new BufferedReader(new FileReader(
							prevLogined));
					try
					{
						c = reader.readLine();
						if (c == null)
						{
							updateLoginError(prevLogined, 1, null);
						}
						else
						{
							// Example: a stored count of 4 gives 5, which reaches the limit and
							// schedules the same wipe as the password login.
							if ((Integer.parseInt(c) + 1) >= maxLoginFailCount)
							{
								Utility.post(new Runnable()
								{
									public void run()
									{
										Utility.deleteDir(new File(Utility
												.getFilesDir(), "offline"));
										Config.getInstance().reomveAllOffline();
										DatabaseHelper.getInstance(Config
												.getInstance()
												.getCurrentContext())
												.cleanAll();
										ISmartbiPlugin plugin = Config.getInstance().getPlugin();
										if ( plugin != null ){
											plugin.afterMaxLoginFail(userName);
										}
									}
								});
							}
							updateLoginError(prevLogined,
									Integer.parseInt(c) + 1, null);
						}
					}
					catch (Exception e)
					{}
					finally
					{
						reader.close();
					}
				}
				rtn = LoginResult.FAIL;
        	}
        }
		return rtn;
	}

	/**
	 * Rewrites the record with the given count and carries over the second line of the existing
	 * file. Example: the file holds 3 and a digest, count 4 gives 4 and the same digest; a missing
	 * file gives just 4. I/O errors are only logged.
	 */
	public void updateLoginError(File prevLogined, int count, String password)
			throws IOException
	{
		try
		{
			String passwordDigest = null;
			if (prevLogined.exists())
			{
				BufferedReader reader = new BufferedReader(new FileReader(
						prevLogined));
				reader.readLine();
				passwordDigest = reader.readLine();
				reader.close();
			}
			String d = count + (passwordDigest != null ? "\r\n" + passwordDigest : "");
	        FileOutputStream fos = new FileOutputStream(prevLogined);
	        fos.write(d.getBytes("UTF-8"));
	        fos.close();
		}
		catch (IOException e)
		{
			Log.e("smartbi", e.getMessage(), e);
		}
	}

	/**
	 * Loads the server's system settings into Config; any failure is logged so the login still
	 * completes.
	 */
	private void cacheSystemConfig()
	{
		try
		{
			InvokeResult ret = internalInvoke("ConfigClientService", "getSystemConfigs", Utility.obj2JsonStr(new Object[0]));
			if (ret != null && ret.isSucceed())
			{
				JSONArray result = (JSONArray) ret.getResult();
				Config.getInstance().setSystemConfig(result);
			}
		}
		catch (Exception e)
		{
			Log.e("smartbi", "cacheSystemConfig error",e);
		}
	}

	/**
	 * Builds the whole page tree from the root id "" with recursion and stores it in Config before
	 * returning it.
	 */
	public JSONArray cacheTabs() throws IOException, JSONException
	{
		JSONArray allTab = getSubPages("", true);
		Config.getInstance().setTabs(allTab);
		return allTab;
	}

	/**
	 * Picks the service from spreadsheetVersion: 0 uses the portal's sub-page call; any other
	 * value, including an undetected -1, uses the user's published catalogs at the root and child
	 * elements below it. A failed call or null result gives an empty array.
	 */
	public JSONArray getSubPages(String parentId, boolean recursive) throws IOException, JSONException
	{
		JSONArray tabs = new JSONArray();
		
		InvokeResult ret;
		if(spreadsheetVersion == 0){
			ret = internalInvoke("IPadPortalModule",
		    		"getSubPages",
		    		Utility.obj2JsonStr(new String[]{parentId}));
		}else{
			//获取树目录
			if(parentId == null || parentId.equals("")){
				ret = internalInvoke("CatalogPublishService",
						"getPublishCatalogsOfCurrentUser", Utility.obj2JsonStr(new String[0]));
			}else{
				try
				{
					ret = internalInvoke("IPadPortalModule",
					        				   "getChildElements",
					        				   Utility.obj2JsonStr(new String[]{parentId}));
					// Falls back to the catalog service when the portal call fails, returns an
					// unsuccessful result or throws.
					if (ret == null || !ret.isSucceed())	{
						ret = internalInvoke("CatalogService", "getChildElements",
									Utility.obj2JsonStr(new String[]{parentId}));
					}
				}
				catch (Exception e)
				{
					ret = internalInvoke("CatalogService", "getChildElements",
							Utility.obj2JsonStr(new String[]{parentId}));
				}
			}
		}
		
		if (ret != null && ret.isSucceed())
		{
			JSONArray result = (JSONArray) ret.getResult();
			for (int i = 0; i < result.length(); i++)
			{
				JSONObject tab = result.getJSONObject(i);
				
				// Filtering and field renaming apply only to version 1, where the entries are
				// catalog items.
				if(spreadsheetVersion == 1){
					//不在文档目录下显示
					if(tab.optBoolean("hiddenInBrowse", false)){
		        		continue;
		        	}
		    		//用权限来判断文件夹，或TreeNode
					if(tab.has("accessible")) {
			        	boolean accessible = tab.getBoolean("accessible");
			        	boolean bpm = tab.getString("catId").equals("BPM_TREENODE");
			        	if(!accessible || bpm) {
			        		continue;
			        	}
			        	
			        	//转换字段名
			        	tab.put("alias", tab.get("catName"));
			        	tab.put("name", tab.get("catName"));
			        	tab.put("id", tab.get("catId"));
			        	tab.put("hasChild", true);
			        	
			        }else{
			        	// Other entries are kept only as spreadsheet reports or default tree
			        	// nodes; optString gives an empty string when "type" is missing, which
			        	// matches neither, so such an entry is skipped.
			        	String type = tab.optString("type");
			        	if (type != null && !type.equals("SPREADSHEET_REPORT") && !type.equals("DEFAULT_TREENODE"))
			        	{
			        		continue;
			        	}
			        }
				}
				
				// Each entry with children costs one more server call, and its subtree is attached
				// as "children".
				if (recursive && tab.getBoolean("hasChild"))
				{
					tab.put("children", getSubPages(tab.getString("id"), recursive));
				}
				
				tabs.put(tab);
			}
			return tabs;
		}
		return tabs;
	}
	
	/**
	 * Stores the user's alias in Config and remembers the server's name for the user when it
	 * differs from the name typed at login; otherwise crUserName is cleared.
	 */
	private void cacheAlias() throws IOException, JSONException
	{		
	    InvokeResult ret = internalInvoke("UserService", "getCurrentUser", Utility.obj2JsonStr(new String[0]));
		if (ret != null && ret.isSucceed())
		{
			JSONObject result = (JSONObject) ret.getResult();
			String alias = result.getString("alias");
			String name = result.getString("name");
			Config.getInstance().setUserAlias(alias);
			if (!this.userName.equals(name))
			{
				crUserName = name;
			}
			else
			{
				crUserName = null;
			}
		}
	}
	
	/**
	 * Identifies the device by its telephony id, or by ANDROID_ID when that is null, sends it
	 * Base64-encoded to the server and maps the answer to a login result; with neither id
	 * available the login fails.
	 */
	private LoginResult checkUUID() throws IOException, JSONException
	{
		Activity context = (Activity) Config.getInstance()
				.getCurrentContext();
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String uuid = tm.getDeviceId();
		if (uuid == null){
			uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
		            Settings.Secure.ANDROID_ID);
		}
		if (uuid == null)
			return LoginResult.FAIL;
		
		// Encoded without line breaks so it passes as one JSON string; the same value is handed to
		// RegisterActivity when registration is needed.
		uuid = Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP);
		InvokeResult ret;
		ret = internalInvoke("IPadPortalModule",
				"canAccessIPadModule",
				Utility.obj2JsonStr(new String[]{uuid}));
		if (ret != null && ret.isSucceed())
		{
			String result = (String) ret.getResult();
			if (result == null)
				return LoginResult.FAIL;
			// The device was just accepted: a first-login message is shown through Utility.post,
			// and the session counts as connected.
			if (result.equals("success"))
			{
				String text = Config.getInstance().getCurrentContext()
					.getString(R.string.THIS_IS_YOUR_FIRST_LOGIN);
				Utility.post(new Runnable() {
					public void run() {
						Toast.makeText(context, text, Toast.LENGTH_LONG).show();
					}
				});
				connected = true;
				preventAlert = true;
				return LoginResult.SUCCEED;
			}
			else if (result.equals("requireRegister"))
			{
				preventAlert = true;
            	RegisterActivity.uuid = uuid;
            	Intent i = new Intent(context, RegisterActivity.class);
        		context.startActivityForResult(i, Constants.CODE_REGISTER);
        		return LoginResult.FAIL;
			}
			else if (result.equals("true"))
			{
				connected = true;
	            return LoginResult.SUCCEED;
			}
			else if (result.equals("reject"))
			{
				String text = Config.getInstance().getCurrentContext()
					.getString(R.string.ADMIN_REJECT_YOUR_APPLY);
            	Log.i("smartbi", text);
            	Toast.makeText(context, text,
        				Toast.LENGTH_LONG).show();
            	preventAlert = true;
            	return LoginResult.FAIL;
			}
			else if (result.equals("request"))
			{
				String text = Config.getInstance().getCurrentContext()
					.getString(R.string.ADMIN_HAS_NOT_AUDIT_APPLY);
            	Log.i("smartbi", text);
            	Toast.makeText(context, text,
        				Toast.LENGTH_LONG).show();
            	preventAlert = true;
            	return LoginResult.FAIL;
			}
			// Any other answer is shown to the user as it stands and the login fails.
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        	preventAlert = true;
			return LoginResult.FAIL;
		}
		return LoginResult.FAIL;
	}

	public void close()
	{
		// Resetting the version makes the next login probe the server again.
		spreadsheetVersion = -1;
    	try
    	{
        	// Logs out only when a session was established; crUserName is cleared after that, so a
        	// failing logout leaves it set.
        	if (isConnected())
            	internalInvoke("UserService", "logout", Utility.obj2JsonStr(new String[0]));
            crUserName = null;
    	}
    	catch (Exception e)
    	{
    		Log.e("Smartbi", "logout error", e);
    	}
	}
	
	/**
	 * Retries once when the server reports no login or an invalid session; any login result other
	 * than FAIL counts as success, including NEEDLOGINWINDOW and OFFLINE, and the second result is
	 * returned whatever it is.
	 */
	public InvokeResult remoteInvoke(String classname, String method, Object[] params) throws IOException, JSONException
	{
		InvokeResult result = internalInvoke(classname, method, Utility.obj2JsonStr(params));
		if (!result.isSucceed() && ("CLIENT_USER_NOT_LOGIN".equals(result.getRetCode()) || "SESSION_INVALID".equals(result.getRetCode())))
		{
			if (loginByUserNameAndPassword() != LoginResult.FAIL)
				result = internalInvoke(classname, method, Utility.obj2JsonStr(params));
		}
		return result;
	}
	
	/**
	 * Posts one remote call as a UTF-8 form, either as className, methodName and params or as one
	 * encoded field. Both 200 and 403 have their bodies read, gzip is unpacked, encoded replies
	 * are decoded, and the text becomes an InvokeResult. Synchronized, so calls on the shared
	 * client run one at a time.
	 */
	protected synchronized InvokeResult internalInvoke(String classname, String method, String params)
	        throws IOException, JSONException
	{
		try
		{
	        HttpPost httpPost = new HttpPost(servletURL);
	        // The body is unpacked below when the response reports gzip, since it is read here as
	        // raw bytes.
	        httpPost.addHeader("Accept-Encoding", "gzip");
	        // Add your data
	        List<NameValuePair> nameValuePairs = null;
	        nameValuePairs = new ArrayList<NameValuePair>(2);
	        if (isEncode)
	        {
	        	nameValuePairs.add(new BasicNameValuePair("encode",
		        		RMICoder.encodeRequest(classname, method, params)));	
	        }
	        else
	        {
		        nameValuePairs.add(new BasicNameValuePair("className", classname));
		        nameValuePairs.add(new BasicNameValuePair("methodName", method));
		        nameValuePairs.add(new BasicNameValuePair("params", params));
	        }
	        
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	        
	        HttpResponse response = httpClient.execute(httpPost);
	        
	        StatusLine statusLine = response.getStatusLine();
	        // A 403 passes this check so its body can still be checked for the license message
	        // before failing below.
	        if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != 403)
	        {
		        throw new IOException("HTTP return " + statusLine.getStatusCode());
	        }
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        response.getEntity().writeTo(out);
	        out.close();
	        String responseString = out.toString("UTF-8");
	        
	        Header contentEncoding = response.getFirstHeader("Content-Encoding");
	        // The raw bytes are read again through gzip, and the unpacked text replaces the first
	        // UTF-8 string.
	        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	        	GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(
	        			out.toByteArray()));
	        	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	        	byte[] buffer = new byte[1024];
	        	//len = -1时读取结束
	        	int len = 0;
	        	while ((len = gzipStream.read(buffer)) != -1){
	        		outStream.write(buffer, 0, len);
	        	}
	        	outStream.close();
	        	gzipStream.close();
	        	responseString = outStream.toString("UTF-8");
	        }

	        // Decoding applies to replies of up to 20000 characters or ones containing the marker;
	        // a 30000-character reply without the marker is left as it is.
	        if (isEncode && (responseString.length() <= 20000 || responseString.indexOf("H~CxOm~") != -1))
	        {
	        	responseString = RMICoder.decodeResponse(responseString);
	        }
	        // This plain reply is turned into a localized error message for the user.
	        if (responseString.equals("No Mobile License"))
	        {
	        	String text = Config.getInstance().getCurrentContext()
						.getString(R.string.NO_MOBILE_LICENSE);
	        	throw new IOException(text);
	        }
	        // Checked after the license text so that message wins over the bare status code.
	        if (statusLine.getStatusCode() == 403)
	        {
		        throw new IOException("HTTP return " + statusLine.getStatusCode());
	        }
	        JSONObject rtn = new JSONObject(responseString);
	        return new InvokeResult(rtn);
	        
		}
		catch (Exception e)
		{
			// Every failure, including the IOExceptions thrown above and JSON parse errors, is
			// rethrown as an IOException that keeps only the message.
			Log.e("smartbi", "internalInvoke error",e);
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Timeouts of 3000 ms for connecting and for reading, and the user agent "android", apply to
	 * every request made on the shared client.
	 */
	private void initHttpClient()
	{
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 3000);
    	httpClient = new DefaultHttpClient(httpParameters);
    	httpClient.getParams().setParameter("http.useragent", "android");
	}
	
	public List<Cookie> getCookies()
	{
    	// Returns null before the shared client exists.
    	return httpClient != null ? httpClient.getCookieStore().getCookies() : null;
	}
	
	/**
	 * Builds the client at once, so every instance has a cookie store from the start.
	 */
	private Connector(String url, String relativeURL)
	{
		this.url = url;
		this.servletURL = url + relativeURL;
		initHttpClient();
	}
	
	private Connector(String url)
	{
    	this(url, "/vision/RMIServlet");
	}
	
	/**
	 * A different address closes the old instance, which logs out if connected, and builds a new
	 * one; the same address returns the existing instance with its session.
	 */
	public static Connector getInstance(String url)
	{
		if (instance != null && !instance.getUrl().equals(url))
		{
			instance.close();
			instance = null;
		}
		if (instance == null || !instance.getUrl().equals(url))
			instance = new Connector(url);
		return instance;
    }
	
	public static Connector getInstance()
	{
		// Built on first use from the saved preferences of the current context.
		if (instance == null)
			init(Config.getInstance().getCurrentContext());
		return instance;
	}
	
	public int getSpreadsheetVersion(){
		return spreadsheetVersion;
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean checkNetWorkStatus()
	{
		boolean result;
		ConnectivityManager cm = (ConnectivityManager) Config.getInstance()
				.getCurrentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnected())
			result = true;
		else
			result = false;
		return result;
	}

	/**
	 * Reads the selected server index (default "1") and, under keys ending in that index, the
	 * address and social identity, falling back to string resources. Example: index "2" reads
	 * "ServerAddr2". The instance is rebuilt only when its address or user name is missing or
	 * differs and it is not connected; the identity is then set on it.
	 */
	public static void init(Context context)
	{
		// Load config
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean online = true;
		String serverIndex = setting.getString("ServerIndex", "1");		
			String serverAddr = setting.getString("ServerAddr"
					+ serverIndex, Config.getInstance()
					.getCurrentContext().getString(
							Utility.getDefaultServerRes(serverIndex)));
			String userId = setting.getString("UserIDSNS"
					+ serverIndex, Config.getInstance()
					.getCurrentContext().getString(
							Utility.getDefaultUserNameRes(serverIndex)));
			String userName = setting.getString("UserNameSNS"
					+ serverIndex, Config.getInstance()
					.getCurrentContext().getString(
							Utility.getDefaultUserNameRes(serverIndex)));
			String userAliase = setting.getString("UserAliaseSNS"
					+ serverIndex, Config.getInstance()
					.getCurrentContext().getString(
							Utility.getDefaultUserNameRes(serverIndex)));
			if (Connector.instance != null
					&& (!online || Connector.instance.getUrl() == null
							|| Connector.instance.userName == null || !Connector.instance
							.getUrl().equals(serverAddr)))
			{
				// A connected instance is kept even when the saved address differs.
				if (!Connector.instance.isConnected())
				{
					Connector.instance.close();
					Connector.instance = null;
				}
			}
			if (Connector.instance == null)
			{
				Connector.instance = new Connector(serverAddr);
			}
			if (online){
				Connector.instance.setLoginInfoSNS(userId, userName, userAliase);
			}
    }
	
	/**
	 * Runs a request on a separate client, taken from the plugin or built new, that shares the
	 * session cookie store and uses a 10000 ms connect timeout and a 300000 ms (five-minute)
	 * socket timeout.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		ISmartbiPlugin plugin = Config.getInstance().getPlugin();
		DefaultHttpClient client = null;
		if ( plugin != null ) {
			client = plugin.getDefaultHttpClient();
		} else {
			client = new DefaultHttpClient();
		}
		client.setCookieStore(httpClient.getCookieStore());
		client.getParams().setParameter("http.connection.timeout", 10000);
		client.getParams().setParameter("http.socket.timeout", 300000);
		client.getParams().setParameter("http.useragent", "android");
	    return client.execute(request);
	}
	
	/**
	 * Drops the shared instance after logging it out; the next getInstance() builds a new one
	 * through init.
	 */
	public void refresh(){
		if (Connector.instance != null){
			Connector.instance.close();
		}
		Connector.instance = null;
	}
	
	public boolean getNeedAlertDownloadOffline(){
		return needAlertDownloadOffline;
	}
	
    /**
     * Set when a newer package exists but automatic download is off and the call was not forced;
     * reset at the start of each check.
     */
    private boolean needAlertDownloadOffline = false;
	/**
	 * Asks the server for the user's package id and creation time, downloads when it is newer than
	 * the local zip or when forced, unpacks each page into offline/<id>, updates shared
	 * spreadsheet files when their version is newer, and registers the pages in Config. Errors are
	 * only logged.
	 */
	public void downloadOfflinePagesByUser(boolean isForce)
	{
		String resId = null;
		String lastMod = null;
		boolean needDownload = false;
		needAlertDownloadOffline = false;
		long fileDate = -1;
    	// One format serves both the package's creation time and the contents of version.txt.
    	SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
		try
		{
			InvokeResult ret = remoteInvoke("OfflineModule",
					"getUserPublishPack",
					new Object[]{""});
			if (ret != null)
			{
				JSONObject result = (JSONObject) ret.getResult();
			    if (result != null && result.has("fileid")){
			        resId = result.getString("fileid");
			        lastMod = result.getString("creattime");
			    }
			}
			File offlinePages = new File(Utility.getFilesDir(),
					"OfflinePages.zip");
		   
	        if (offlinePages.exists())
	        {
	            fileDate = offlinePages.lastModified();
	        }
	        // With no package on the server, only a forced call tells the user; an unforced one
	        // falls through and does nothing, because the download block requires a creation time.
	        if (lastMod == null || lastMod.length() == 0)
	        {
	        	if(isForce){
		        	Utility.post(new Runnable()
	                {
	                    public void run()
	                    {
	                    	String text = Config.getInstance().getCurrentContext()
	        						.getString(R.string.NOT_FOUND_CAN_DOWNLOAD_OFFLINE_PACK);
	                    	Toast
	                                .makeText(Config.getInstance().getCurrentContext(),
	                                		text,
	                                        Toast.LENGTH_LONG).show();
	                    }
	                });
					return;
	        	}
	        }
	        else
	        {
	            try
	            {
	                // Example: a server time 1000 ms later than the zip's modification time sets
	                // needDownload, and fileDate takes the server time so the new zip is stamped
	                // with it; a later call then sees equal times and skips. An unparseable time
	                // leaves needDownload false.
	                Date serverDate = formatter.parse(lastMod);
	                if (serverDate.getTime() > fileDate)
	                {
	                    needDownload = true;
	                    fileDate = serverDate.getTime();
	                }
	            }
	            catch (ParseException e)
	            {
	            }            
	        }
	        if (lastMod != null && lastMod.length() !=0)
	        {
	        if (needDownload|| isForce)
	        {
	        	SharedPreferences setting = PreferenceManager
						.getDefaultSharedPreferences(Config.getInstance().getCurrentContext());
	        	// Automatic download defaults to on; when it is off and the call is not forced,
	        	// the caller is only flagged to ask the user.
	        	if (!setting.getBoolean("AUTODOWNLOAD", true) && !isForce)
	        	{
	        		needAlertDownloadOffline = true;
	        	}else{
	        	Utility.post(new Runnable()
                {
                    public void run()
                    {
                    	Context context = Config.getInstance().getCurrentContext();
                        String beginText = Config.getInstance().getCurrentContext()
    						.getString(R.string.BEGIN_DOWNLOAD_OFFLINE_PACKAGE);
                        String foundText = Config.getInstance().getCurrentContext()
								.getString(R.string.FOUND_OFFLINE_REPORT_PACK);
                    	Toast
                                .makeText(Config.getInstance().getCurrentContext(),
                                		!isForce ? foundText : beginText,
                                        Toast.LENGTH_LONG).show();
                        if (context instanceof LoginViewActivity)
                        	((LoginViewActivity) context).showOrHideLoading(true);
                    }
                });
	        	List<String> spreadsheetReportIdList = new ArrayList<String>();
	        	// The package is fetched by its resource id through the shared client, so the
	        	// session cookies authorize it.
	        	HttpPost httpPost = new HttpPost(url + "/vision/FileResource");
	        	List<NameValuePair> nameValuePairs;
	            // Add your data
	            nameValuePairs = new ArrayList<NameValuePair>(2);
	            nameValuePairs.add(new BasicNameValuePair("resId", resId));
	            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
	                    "UTF-8"));

	            // Execute HTTP Post Request
	            HttpResponse response = httpClient.execute(httpPost);
	            StatusLine statusLine = response.getStatusLine();
	            if (statusLine.getStatusCode() != HttpStatus.SC_OK)
	            {
	                throw new IOException("HTTP return "
	                        + statusLine.getStatusCode());
	            }
	            
	            // The whole body replaces any earlier OfflinePages.zip.
	            FileOutputStream fos = new FileOutputStream(offlinePages);
	            try
	            {
	            	response.getEntity().writeTo(fos);
	            }
	            finally
	            {
	            	fos.close();
	            }
	            
	            File dir = new File(Utility.getFilesDir(),
	            		"offline");
	            if (!dir.exists())
	            	dir.mkdir();
	            File tempDir = new File(Utility.getFilesDir(),
	            		"OfflinePages");
	            if (!tempDir.exists())
	            	tempDir.mkdir();
	            // 清空离线包文件夹
	            Utility.deleteDir(tempDir);
	            unzipFile(offlinePages, tempDir);
	            // nodes.json lists the pages in the package; a missing file is treated as an empty
	            // list.
	            File[] files = tempDir.listFiles();
	            String nodesListStr = Utility.getFileContent(
	            		tempDir, "nodes.json");
	            if (files != null)
	            {
	            	JSONArray nodesList = nodesListStr != null ? new JSONArray(nodesListStr) : new JSONArray();
	            	Set<String> spreadsheetIds = new HashSet<String>();
	            	// Ids of spreadsheet report nodes are collected so their page folders can
	            	// receive the shared spreadsheet files below.
	            	for (int i = 0; i < nodesList.length(); i++)
	            	{
	            		JSONObject node = nodesList.getJSONObject(i);
	            		if ("SPREADSHEET_REPORT".equals(node.getString("type")))
	            		{
	            			spreadsheetIds.add(node.getString("id"));
	            		}
	            	}
	                for (File file : files)
	                {
	                    String name = file.getName();
	                    // Each inner zip other than the package itself is one page: "abc.zip"
	                    // gives pageId "abc", is unpacked into offline/abc and then deleted.
	                    if (name.endsWith(".zip")
	                    		&& !name.equals("OfflinePages.zip"))
	                    {
	                        String pageId = name.substring(0, name.length() - 4);
	                        if (spreadsheetIds.contains(pageId)) {
	                        	spreadsheetReportIdList.add(pageId);
	                        }
	                        File pagePath = new File(dir, pageId);
	                        unzipFile(file, pagePath);
	                        file.delete();
	                    }
	                }
	            }
	            // Stamps the zip with the server's creation time, so the next comparison sees
	            // equal times and skips the download.
	            offlinePages.setLastModified(fileDate);
	            boolean needDownloadGlobalFile=false;
	            String newVersion = Utility.getFileContent(
	            		tempDir, "version.txt");
	            String oldVersion = Utility.getFileContent(
	            		dir, "version.txt");
	            File SpreadsheetGlobalFile=new File(Utility.getFilesDir(), "SpreadsheetGlobal.zip");
	            // Shared files are fetched when a new version exists and there is no old version
	            // or no SpreadsheetGlobal.zip; otherwise the two versions are parsed and only a
	            // strictly newer one triggers it, and a parse error leaves it off.
	            if (!StringUtil.isNullOrEmpty(newVersion)&&(StringUtil.isNullOrEmpty(oldVersion)||!SpreadsheetGlobalFile.exists()))
	            {
                	needDownloadGlobalFile=true;
	            }else if (!StringUtil.isNullOrEmpty(newVersion)&&!StringUtil.isNullOrEmpty(oldVersion)){
	            	try
	                {
	                    Date newDate = formatter.parse(newVersion);
	                    Date oldDate = formatter.parse(oldVersion);
	                    if (newDate.getTime() > oldDate.getTime())
	                    {
	                    	needDownloadGlobalFile=true;
	                    }
	                }
	                catch (ParseException e)
	                {
	                }
	            }
	        	if (needDownloadGlobalFile) {
	        		// After the download, each spreadsheet report folder collected above receives
	        		// a copy of offline/spreadsheetGlobal, and version.txt is copied so the next
	        		// check compares against the new version.
	        		Utility.downloadPage(Config.getInstance().getCurrentContext(), "spreadsheetGlobal");
	        		File spreadsheetDir = new File(Utility.getFilesDir(), 
 		        			"offline/spreadsheetGlobal");
	        		//当下载的版本比原来的新,重新拷贝覆盖.
 		        	if(spreadsheetDir.exists()){
 		        		
 		        		for(String spreadsheetReportId : spreadsheetReportIdList) {
 	            			File spreadsheetReportPath = new File(dir, spreadsheetReportId);
 	            			Utility.copyDir(spreadsheetDir, spreadsheetReportPath);
 			        	}
 		        	}
 		        	Utility.copyFile(new File(tempDir, "version.txt"), new File(dir, "version.txt"));
	        	}
	        	// Every node in nodes.json is registered in Config as an offline page.
	        	if (nodesListStr != null)
	            {
	            	JSONArray pageList = new JSONArray(nodesListStr);
	            	for (int i = 0; i < pageList.length(); i++)
                    {
	            		JSONObject obj = pageList.getJSONObject(i);
	            		Config.getInstance().addOffline(obj);
                    }
	            }
	            // Tells the user the package is done and hides the loading view when the login
	            // screen is showing.
	            Utility.post(new Runnable()
                {
                    public void run()
                    {
    					Context context = Config.getInstance().getCurrentContext();
                    	String text = Config.getInstance().getCurrentContext()
        						.getString(R.string.OFFLINE_REPORT_PACK_DONE);
                    	Toast.makeText(context,
                    			text,
                    			Toast.LENGTH_LONG).show();
                    	if (context instanceof LoginViewActivity)
                    		((LoginViewActivity) context).showOrHideLoading(false);
                    }
                });
	        }
	        }
	        }
		}
		catch (IOException e)
		{
			Log.e("smartbi", "downloadOffline error",e);
		}
		catch (JSONException e)
		{
			Log.e("smartbi", "downloadOffline error",e);
		}
	}
	
	/**
	 * Reads a fixed version file, takes the key named by the globalUpdateKey resource
	 * (androidAppVersion when empty), and compares it with the local version_d resource, both in
	 * yyyy-MM-dd HH:mm:ss form. Returns a fixed page address only when the server time is later;
	 * an equal or earlier time or any error gives null.
	 */
	public String doCheckGlobalUpdateApp(){
		try
		{
	        HttpGet httpGet = new HttpGet("http://app.vendor.example/versioninfo.txt");
	        HttpResponse response = httpClient.execute(httpGet);

	        StatusLine statusLine = response.getStatusLine();
	        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
	        {
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            String content = out.toString("UTF-8");
	            out.close();
	            JSONObject mobileInfo = new JSONObject(content);
	            Activity context = (Activity)Config.getInstance().getCurrentContext();
	            String updateKey=context.getString(R.string.globalUpdateKey);
	            if(StringUtil.isNullOrEmpty(updateKey)){
	            	updateKey="androidAppVersion";
	            }
	            String version = mobileInfo.getString(updateKey);
	            if (version != null)
	            {
	            	String indexUrl="http://app.vendor.example/index.htm";
	                String currentVersion = Config.getInstance()
	                        .getCurrentContext().getString(R.string.version_d);
	                SimpleDateFormat df = new SimpleDateFormat(
	                        "yyyy-MM-dd HH:mm:ss");
	                Date timeServer = df.parse(version);
	                Date timeLocal = df.parse(currentVersion);
	                if (timeServer.getTime() > timeLocal.getTime()) return indexUrl;
	            }
	        }
		}
		catch (Exception e)
		{
			Log.e("smartbi", "doCheckUpdateApp error",e);
		}
		return null;
	}
	
	/**
	 * The updateCheckType resource decides: "global" checks the fixed address, any other value
	 * checks the connected server.
	 */
	public synchronized String doCheckUpdateApp(){
		Activity context = (Activity)Config.getInstance().getCurrentContext();
		String checkType= context.getString(R.string.updateCheckType);
		if("global".equals(checkType)){
			return doCheckGlobalUpdateApp();
		}else{
			return doCheckPrivateUpdateApp();
		}
	}
	
	/**
	 * Same comparison against the connected server's mobileinfo.txt, returning its androidAppUrl
	 * when the server version is later. The millisecond query value makes each request address
	 * different, so no cached copy is served.
	 */
	public String doCheckPrivateUpdateApp()
	{
		try
		{
			Log.i("smartbi", "doCheckPrivateUpdateApp");
	        HttpGet httpGet = new HttpGet(url + "/vision/mobileinfo.txt?t=" + System.currentTimeMillis());
	        HttpResponse response = httpClient.execute(httpGet);

	        StatusLine statusLine = response.getStatusLine();
	        if (statusLine.getStatusCode() == HttpStatus.SC_OK)
	        {
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            String content = out.toString("UTF-8");
	            out.close();
	            JSONObject mobileInfo = new JSONObject(content);
	            String version = mobileInfo.getString("androidAppVersion");
	            Log.i("smartbi", "version from server:" + version);
	            if (version != null)
	            {
	            	String appUrl = mobileInfo.getString("androidAppUrl");
	                String currentVersion = Config.getInstance()
	                        .getCurrentContext().getString(R.string.version_d);
	                Log.i("smartbi", "version from local:" + currentVersion);
	                SimpleDateFormat df = new SimpleDateFormat(
	                        "yyyy-MM-dd HH:mm:ss");
	                Date timeServer = df.parse(version);
	                Date timeLocal = df.parse(currentVersion);
	                if (timeServer.getTime() > timeLocal.getTime()) {
	                	Log.i("smartbi", "timeServer > timeLocal");
	                	return appUrl;
	                }
	            }
	        }
		}
		catch (Exception e)
		{
			Log.e("smartbi", "doCheckUpdateApp error",e);
		}
		Log.i("smartbi", "return null ");
		return null;
	}
	
	/**
	 * Looks up the "system" element under DEFAULT_TREENODE, then "OfflinePages" inside it, and
	 * downloads that resource into offline/OfflinePages.zip, unpacking it and its inner page zips
	 * into the offline folder. A missing local zip is always downloaded.
	 */
	public void downloadOfflinePages() throws IOException, JSONException
	{
		String lastMod = null;
		boolean needDownload = true;
		InvokeResult ret = remoteInvoke("CatalogService",
				"getChildElementByName",
				new Object[]{"DEFAULT_TREENODE", "system"});
		if (ret != null)
		{
			JSONObject result = (JSONObject) ret.getResult();
			if (result != null) {
				ret = remoteInvoke("CatalogService", "getChildElementByName",
						new Object[]{result.getString("id"), "OfflinePages"});
			}
			if (ret != null)
			{
				JSONObject offlinePagesElement = (JSONObject) ret.getResult();
				if (offlinePagesElement != null)
				{
					File offlinePages = new File(Config.getInstance()
							.getCurrentContext().getFilesDir(),
							"offline/OfflinePages.zip");
					// lastModified gives 0 for a missing file, and needDownload starts true, so
					// only an existing file goes through the date check.
					long fileDate = offlinePages.lastModified();
			        if (offlinePages.exists())
			        {
				        lastMod = offlinePagesElement.getString("lastModifiedDate");
				        needDownload = false;
				        if (lastMod == null || lastMod.length() == 0)
			            {				            
			            }
				        else
			            {
				        	SimpleDateFormat format = new SimpleDateFormat(
				        			"yyyy-MM-dd HH:mm:ss");
				        	try
				        	{
				                Date serverDate = format.parse(lastMod);
				                // Any difference counts, so an older server date also causes a
				                // download; an empty or unparseable date with an existing file
				                // means no download.
				                if (serverDate.getTime() != offlinePages
							            .lastModified())
					            {
					                needDownload = true;
				                }
				                fileDate = serverDate.getTime();
				        	}
				        	catch (ParseException e)
				        	{
				        		
				        	}				            
					        
			            }
			        }
			        if (needDownload)
			        {
			        	Utility.post(new Runnable()
		                {
		                    public void run()
		                    {
		                    	String text = Config.getInstance().getCurrentContext()
		        						.getString(R.string.DOWNLOAD_OFFLINE_PACKAGE);
		                    	Toast
                                .makeText(Config.getInstance().getCurrentContext(),
                                		text,
                                        Toast.LENGTH_LONG).show();
		                    }
		                });
		            	HttpPost httpPost = new HttpPost(url + "/vision/FileResource");

			            // Add your data
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			            nameValuePairs.add(new BasicNameValuePair("resId", offlinePagesElement
			                    .getString("id")));
			            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
			                    "UTF-8"));

			            // Execute HTTP Post Request
			            HttpResponse response = httpClient.execute(httpPost);
			            StatusLine statusLine = response.getStatusLine();
			            if (statusLine.getStatusCode() != HttpStatus.SC_OK)
			            {
			                throw new IOException("HTTP return "
			                        + statusLine.getStatusCode());
			            }
			            
			            FileOutputStream fos = new FileOutputStream(offlinePages);
			            try
			            {
			            	response.getEntity().writeTo(fos);
			            }
			            finally
			            {
			            	fos.close();
			            }
			            
			            File dir = new File(Config.getInstance()
								.getCurrentContext().getFilesDir(),
								"offline");
			            unzipFile(offlinePages, dir);
			            File[] files = dir.listFiles();
		                if (files != null)
		                {
		                    for (File file : files)
		                    {
		                        String name = file.getName();
		                        if (name.endsWith(".zip")
		                        		&& !name.equals("OfflinePages.zip"))
		                        {
		                            String pageId = name.substring(0, name.length() - 4);
		                            File pagePath = new File(dir, pageId);
		                            unzipFile(file, pagePath);
		                            file.delete();
		                        }
		                    }
		                }
			            // fileDate holds the parsed server date when the zip existed before, so
			            // the next call finds equal times and skips.
			            offlinePages.setLastModified(fileDate);
			        }
				}
			}
		}
	}

	/**
	 * Extracts every entry of the zip under target. Directory entries only create folders, and a
	 * file entry whose canonical path does not lie inside target plus a separator is skipped;
	 * example: "../x" resolves outside and is not written. Parent folders are created on demand,
	 * and the data is copied in 4096-byte blocks.
	 */
	private void unzipFile(File input, File target) throws FileNotFoundException,
			IOException
	{
		ZipInputStream zip = new ZipInputStream(new FileInputStream(
				input));
		try
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
			    if (entry.getName().endsWith("/"))
			    {
			        new File(target, entry.getName()).mkdirs();
			        zip.closeEntry();
			        continue;
			    }
			    File file = new File(target, entry.getName());
			    // 跳过会解压到目标目录之外的条目
			    if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator))
			    {
			        zip.closeEntry();
			        continue;
			    }
			    file.getParentFile().mkdirs();
			    FileOutputStream out = new FileOutputStream(file);
			    try
			    {
			        byte[] buff = new byte[4096];
			        int readed;
			        while ((readed = zip.read(buff)) >= 0)
			            out.write(buff, 0, readed);
			    }
			    finally
			    {
			        out.close();
			    }
			    zip.closeEntry();
			}
		}
		finally
		{
			zip.close();
		}
	}
	
	/**
	 * Copies every key of the JSON params into a form field, forcing refreshType to "PNG", posts
	 * it to the report servlet and writes the body into out; out is left open for the caller.
	 */
	public void downloadSpreadsheetPNG(String params, OutputStream out) throws IOException, JSONException
	{
        HttpPost httpPost = new HttpPost(url + "/vision/ssreportServlet");
        // Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        JSONObject json = new JSONObject(params);
        Iterator<String> it = json.keys();
        while (it.hasNext())
        {
        	String key = it.next();
        	String value = "refreshType".equals(key) ? "PNG" : json.getString(key);
        	nameValuePairs.add(new BasicNameValuePair(key, value));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                "UTF-8"));

        // Execute HTTP Post Request
        HttpResponse response = httpClient.execute(httpPost);
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() != HttpStatus.SC_OK)
        {
            throw new IOException("HTTP return "
                    + statusLine.getStatusCode());
        }
        response.getEntity().writeTo(out);
	}

  	/**
  	 * True only when the call succeeds and the server answers true; errors are printed and give
  	 * false.
  	 */
  	public boolean isCurUserFuncTypeAccessible(String funcName)
    {
  		try
		{
			InvokeResult ret = internalInvoke("UserService", "isCurUserFuncTypeAccessible",
					Utility.obj2JsonStr(new String[]{funcName}));
			if (ret != null && ret.isSucceed() && ((Boolean) ret.getResult()))
				return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    	return false;
    }
}
