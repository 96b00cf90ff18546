/*
 * Keeps a server session alive from a single background thread: startNoop replaces any running
 * pinger with a new NoopThread, and stopNoop only raises the stop flag. Each pass sleeps, then
 * checks whether Connector reports a connection. If it does, the pass sends a GET to noop.jsp,
 * carrying the session cookie copied from Connector.
 */
package cn.com.alvevan.core;

import cn.com.alvevan.plugin.ISmartbiPlugin;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NoopUtility {
	/**
	 * Created lazily by getInstance; it holds the current pinger thread.
	 */
	static NoopUtility instance = null;
	
	NoopThread noopThread = null;
	
	public static NoopUtility getInstance() {
		if (instance == null)
			instance = new NoopUtility();
		
		return instance;
	}
	
	public static void startNoop() {
		// The old thread is only flagged, not joined, so it may finish its current sleep and
		// request while the new one is already running.
		if (getInstance().noopThread != null) {
			getInstance().noopThread.stop = true;
		}
		
		getInstance().noopThread = new NoopThread();
		getInstance().noopThread.start();
	}

	public static void stopNoop() {
		if (getInstance().noopThread != null) {
			getInstance().noopThread.stop = true;
		}
	}
	
	// Pings the server every 10 seconds to keep the session alive
	static class NoopThread extends Thread {
		/**
		 * Volatile so a flag set from another thread is seen here; it is read only at the top of
		 * the loop, so stopping takes effect after the current pass.
		 */
		public volatile boolean stop = false;
		
		@Override
		public void run() {
			while (true) {
				if (stop) {
					break;
				}
				
				try {
					Thread.sleep(10000);
					Connector connector = Connector.getInstance();
					
					if (connector.isConnected()) {
						BasicHttpParams httpParameters = new BasicHttpParams();
						// Connect and read each time out after 5000 ms.
						HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
						HttpConnectionParams.setSoTimeout(httpParameters, 5000);
						httpParameters.setParameter("http.useragent", "android");
						DefaultHttpClient httpClient = null;
						
						// A plugin-supplied client takes precedence; the parameters set below
						// replace that client's own parameters.
						ISmartbiPlugin plugin = Config.getInstance().getPlugin();
						if (plugin != null) {
							httpClient = plugin.getDefaultHttpClient();
						} else {
							httpClient = new DefaultHttpClient();
						}
						
						httpClient.setParams(httpParameters);
						
						List<Cookie> cookies = connector.getCookies();
						String jsessionid = null;
						if (cookies != null) {
							for (Cookie c : cookies) {
								// The first cookie whose name matches case-insensitively wins;
								// with no match or no cookie list, the request goes out without a
								// Cookie header.
								if (c.getName().equalsIgnoreCase("jsessionid")) {
									jsessionid = c.getValue();
									break;
								}
							}
						}

						HttpGet get = new HttpGet(connector.getUrl() + "/vision/noop.jsp");
						
						if (jsessionid != null)
							get.setHeader("Cookie", "JSESSIONID=" + jsessionid);

						httpClient.execute(get);
					}
				} catch (Exception e) {
					// Any failure, including an interrupted sleep, is printed and the loop carries
					// on to the next pass.
					e.printStackTrace();
				}
			}
		}
	}
}
