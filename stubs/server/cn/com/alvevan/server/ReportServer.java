// Stand-in for the report server (its /vision files and RMIServlet) that the app talks to; used by
// the tests and by the start command only. Answers come from stubs/server/data and this object's state.
package cn.com.alvevan.server;

import cn.com.alvevan.core.RMICoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer implements HttpHandler {
	public static final String ROOT_ID = "DEFAULT_TREENODE";

	private static final char[] INVERSE = new char[128];

	static {
		// RMICoder maps each char one way (requests out, responses in); the server maps them back.
		for (char c = 1; c < 128; c++) {
			char mapped = RMICoder.decodeResponse(String.valueOf(c)).charAt(0);
			if (mapped != c)
				INVERSE[mapped] = c;
		}
	}

	private final HttpServer http;
	private final ExecutorService executor;
	private final File data;
	private final JSONArray users;
	private final JSONObject catalog;
	private final Map<String, JSONObject> nodes = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> parents = new HashMap<String, String>();
	private final JSONArray configs;
	private String edition;
	private String mobileInfo;
	private boolean encode;
	private boolean registrationRequired;
	private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, JSONArray> favorites = new ConcurrentHashMap<String, JSONArray>();
	private final Set<String> shared = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Long> uploadTimes = new ConcurrentHashMap<String, Long>();
	private final Map<String, JSONObject> aiReports = new ConcurrentHashMap<String, JSONObject>();

	private static class Session {
		String user;
		final String aiKey = UUID.randomUUID().toString();
		final Map<String, String> attributes = new ConcurrentHashMap<String, String>();
	}

	/** Starts on the port of system property server.port (default 18080). */
	public static ReportServer start() throws IOException {
		return start(Integer.parseInt(System.getProperty("server.port", "18080")));
	}

	/** Starts on 127.0.0.1:port (0 picks a free port), data from system property server.data. */
	public static ReportServer start(int port) throws IOException {
		return new ReportServer(port, new File(System.getProperty("server.data", "stubs/server/data")));
	}

	private ReportServer(int port, File data) throws IOException {
		this.data = data;
		try {
			users = new JSONArray(read("users.json"));
			catalog = new JSONObject(read("catalog.json"));
			configs = new JSONArray(read("configs.json"));
			JSONObject dev = new JSONObject(read("devices.json"));
			registrationRequired = dev.getBoolean("registrationRequired");
			JSONObject known = dev.getJSONObject("devices");
			for (String key : names(known))
				devices.put(key, known.getString(key));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		index(catalog, null);
		edition = System.getProperty("server.edition", read("packageinfo.txt"));
		mobileInfo = read("mobileinfo.txt");
		encode = Boolean.getBoolean("server.encode");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/vision/", this);
		http.createContext("/ai/", new AiChat(nodes.values(), key -> sessions.values().stream().anyMatch(s -> s.user != null && s.aiKey.equals(key))));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "report-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdown();
	}

	// ---- settings tests use for variations ----

	/** The text of packageinfo.txt; a text containing "Spreadsheet" makes the app take the spreadsheet catalog. */
	public void setEdition(String edition) {
		this.edition = edition;
	}

	/** Whether ipadencode.txt asks the app for the encoded RMI protocol. */
	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	/** Whether an unknown device must apply (requireRegister) instead of being accepted on first login. */
	public void setRegistrationRequired(boolean required) {
		this.registrationRequired = required;
	}

	/** State of a device (the Base64 id the app sends): "true" approved, "request" waiting, "reject", null unknown. */
	public void setDeviceState(String uuid, String state) {
		if (state == null)
			devices.remove(uuid);
		else
			devices.put(uuid, state);
	}

	public String getDeviceState(String uuid) {
		return devices.get(uuid);
	}

	public Map<String, String> getDevices() {
		return new HashMap<String, String>(devices);
	}

	/** The app version (yyyy-MM-dd HH:mm:ss) and download address that mobileinfo.txt announces. */
	public void setAppVersion(String version, String url) throws JSONException {
		mobileInfo = new JSONObject().put("androidAppVersion", version).put("androidAppUrl", url).toString();
	}

	/** Drops every session, as a server restart or timeout would. */
	public void expireSessions() {
		sessions.clear();
	}

	public JSONArray getFavorites(String userName) {
		return favorites.get(userName);
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Session session = null;
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null)
				for (String part : cookie.split(";")) {
					String[] kv = part.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equalsIgnoreCase("JSESSIONID"))
						session = sessions.get(kv[1]);
				}
			if (session == null) {
				String id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
				session = new Session();
				sessions.put(id, session);
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/vision");
			}
			String path = ex.getRequestURI().getPath().substring("/vision/".length());
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = params(ex, body);
			if (path.equals("packageinfo.txt"))
				send(ex, 200, "text/plain", edition);
			else if (path.equals("ipadencode.txt"))
				send(ex, 200, "text/plain", encode ? "encode" : "plain");
			else if (path.equals("mobileinfo.txt"))
				send(ex, 200, "text/plain", mobileInfo);
			else if (path.equals("noop.jsp"))
				send(ex, 200, "text/plain", session.user != null ? "ok" : "");
			else if (path.equals("RMIServlet"))
				rmi(ex, session, params);
			else if (session.user == null && !path.equals("openresource.jsp"))
				send(ex, 403, "text/plain", "not logged in");
			else if (path.equals("FileResource"))
				pack(ex, session, params.get("resId"));
			else if (path.equals("downloadOffline"))
				sendZip(ex, session, params.get("pageId"));
			else if (path.equals("ScreenShotServlet"))
				screenShot(ex, params.get("type"), params.get("pageId"), body);
			else if (path.equals("openresource.jsp"))
				openResource(ex, session, params);
			else if (path.startsWith("img/catalogtree/"))
				sendFile(ex, path.substring("img/catalogtree/".length()), new File(data, "img/catalogtree"));
			else
				send(ex, 404, "text/plain", "not found");
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void rmi(HttpExchange ex, Session session, Map<String, String> params) throws IOException, JSONException {
		String className = params.get("className"), methodName = params.get("methodName"), args = params.get("params");
		boolean encoded = params.containsKey("encode");
		if (encoded) {
			String[] parts = unmap(params.get("encode")).split("\\+", 3);
			className = URLDecoder.decode(parts[0], "UTF-8");
			methodName = URLDecoder.decode(parts[1], "UTF-8");
			args = URLDecoder.decode(parts[2], "UTF-8");
		}
		JSONObject answer = new JSONObject();
		try {
			Object result = invoke(session, className + "." + methodName, new JSONArray(args == null ? "[]" : args));
			answer.put("retCode", 0);
			answer.put("result", result);
		} catch (RmiError e) {
			answer.put("retCode", e.code);
			answer.put("result", e.getMessage());
		}
		send(ex, 200, "text/plain", encoded ? unmap(answer.toString()) : answer.toString());
	}

	/** RMICoder's table backwards: undoes an encoded request, and encodes a response so that the app's decoding restores it. */
	private static String unmap(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (chars[i] < 128 && INVERSE[chars[i]] != 0)
				chars[i] = INVERSE[chars[i]];
		return new String(chars);
	}

	private static class RmiError extends Exception {
		final String code;

		RmiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Object invoke(Session session, String method, JSONArray args) throws JSONException, RmiError {
		switch (method) {
		case "UserService.isLoginAs":
			return session.user != null && session.user.equals(args.optString(0));
		case "CloudReportModule.login": {
			JSONObject u = user(args.optString(0));
			boolean ok = u != null && u.has("password") && u.getString("password").equals(args.optString(1));
			if (ok)
				session.user = u.getString("name");
			return ok;
		}
		case "CloudReportModule.createUserAndFolder": {
			if (args.getString(0).isEmpty())
				return false;
			JSONObject u = null;
			for (int i = 0; i < users.length(); i++)
				if (args.getString(0).equals(users.getJSONObject(i).optString("snsId")))
					u = users.getJSONObject(i);
			if (u == null && user(args.getString(1)) != null)
				return false;
			if (u == null) {
				u = new JSONObject().put("id", args.getString(0)).put("name", args.getString(1))
						.put("alias", args.optString(2)).put("snsId", args.getString(0)).put("rights", new JSONArray());
				users.put(u);
			}
			session.user = u.getString("name");
			return true;
		}
		case "mobilePortalModule.isLicenseAvailable":
			return false;
		}
		if (session.user == null)
			throw new RmiError("CLIENT_USER_NOT_LOGIN", "用户未登录");
		JSONObject me = user(session.user);
		switch (method) {
		case "UserService.getCurrentUser":
			return new JSONObject().put("id", me.getString("id")).put("name", me.getString("name")).put("alias", me.getString("alias"));
		case "UserService.isCurUserFuncTypeAccessible":
			return contains(me.getJSONArray("rights"), args.getString(0));
		case "UserService.isNeedEnforceChangePassword": {
			JSONObject u = user(args.getString(0));
			return u != null && u.optBoolean("changePassword");
		}
		case "UserService.logout":
			session.user = null;
			return true;
		case "IPadPortalModule.canAccessIPadModule": {
			String state = devices.get(args.getString(0));
			if (state != null)
				return state;
			if (registrationRequired)
				return "requireRegister";
			devices.put(args.getString(0), "true");
			return "success";
		}
		case "IPadPortalModule.registerDevice":
			devices.put(args.getString(0), "request");
			return true;
		case "IPadPortalModule.setClientType":
			session.attributes.put("mobileClientType", args.getString(0));
			return null;
		case "StateService.setSessionAttribute":
		case "CommonService.setSessionAttribute":
			session.attributes.put(args.getString(0), args.getString(1));
			return null;
		case "IPadPortalModule.getSubPages":
		case "IPadPortalModule.getChildElements":
		case "CatalogService.getChildElements": {
			JSONArray rtn = new JSONArray();
			JSONObject parent = args.getString(0).isEmpty() ? catalog : visibleNode(args.getString(0), me);
			if (parent != null)
				for (JSONObject child : children(parent, me))
					rtn.put(view(child, me));
			return rtn;
		}
		case "CatalogPublishService.getPublishCatalogsOfCurrentUser": {
			JSONArray rtn = new JSONArray();
			for (JSONObject child : children(catalog, null))
				if (ROOT_ID.equals(child.getString("type")))
					rtn.put(new JSONObject().put("catId", child.getString("id")).put("catName", child.getString("alias"))
							.put("accessible", visible(child, me)).put("hiddenInBrowse", child.optBoolean("hiddenInBrowse")));
			return rtn;
		}
		case "IPadPortalModule.getNodesAndParent": {
			JSONArray rtn = new JSONArray();
			String text = args.getString(0);
			for (JSONObject node : nodes.values())
				if (node != catalog && visibleNode(node.getString("id"), me) != null
						&& (node.getString("name").contains(text) || node.getString("alias").contains(text))) {
					LinkedList<JSONObject> path = new LinkedList<JSONObject>();
					for (String id = node.getString("id"); !ROOT_ID.equals(id); id = parents.get(id))
						path.addFirst(view(nodes.get(id), me));
					rtn.put(new JSONArray(path));
				}
			return rtn;
		}
		case "CatalogService.getCatalogElementById": {
			JSONObject node = visibleNode(args.getString(0), me);
			return node == null ? null : view(node, me);
		}
		case "CatalogService.getChildElementByName": {
			JSONObject parent = ROOT_ID.equals(args.getString(0)) ? catalog : visibleNode(args.getString(0), me);
			if (parent != null)
				for (JSONObject child : children(parent, me))
					if (child.getString("name").equals(args.getString(1)))
						return view(child, me);
			return null;
		}
		case "CatalogService.shareCatalogTreeElement": {
			JSONObject node = visibleNode(args.getString(0), me);
			if (node == null || ROOT_ID.equals(node.getString("type")) || !contains(me.getJSONArray("rights"), "BROWSE_MOBILESIDE_SHARE"))
				return false;
			shared.add(args.getString(0));
			return true;
		}
		case "ConfigClientService.getSystemConfigs": {
			JSONArray rtn = new JSONArray();
			for (int i = 0; i < configs.length(); i++)
				rtn.put(config(configs.getJSONObject(i)));
			return rtn;
		}
		case "ConfigClientService.getSystemConfig":
			for (int i = 0; i < configs.length(); i++)
				if (configs.getJSONObject(i).getString("key").equals(args.getString(0)))
					return config(configs.getJSONObject(i));
			return null;
		case "OfflineModule.getUserPublishPack": {
			JSONObject pack = me.optJSONObject("offlinePack");
			return pack == null ? null : new JSONObject().put("fileid", pack.getString("id")).put("creattime", pack.getString("created"));
		}
		case "OfflineModule.checkPagesOffline":
		case "IPadModule.checkPagesOffline": {
			JSONObject rtn = new JSONObject();
			JSONObject parent = args.getString(0).isEmpty() ? catalog : visibleNode(args.getString(0), me);
			if (parent != null)
				for (JSONObject child : children(parent, me))
					rtn.put(child.getString("id"), new File(data, "pages/" + child.getString("id") + "/index.html").exists());
			return rtn;
		}
		case "DPPortalService.addResourceToFavorites":
			return addFavorite(me, args.getString(0));
		case "MyFavoriteService.getUserFavorite":
			if (!me.getString("id").equals(args.getString(0)))
				throw new RmiError("CLIENT_NO_PERMISSION", "无权访问其他用户的收藏");
			return "FAVORITE_" + me.getString("id");
		case "MyFavoriteService.addToFolder":
			if (!("FAVORITE_" + me.getString("id")).equals(args.getString(1)))
				throw new RmiError("CLIENT_NO_PERMISSION", "收藏夹不存在");
			return addFavorite(me, args.getString(0));
		case "AIModule.getSessionKey":
			return session.aiKey;
		case "AIModule.openReport": {
			JSONObject node = nodes.get(args.getString(0));
			if (node == null || node == catalog)
				return "资源不存在";
			String key = UUID.randomUUID().toString();
			aiReports.put(key, new JSONObject().put("reportId", node.getString("id")).put("alias", node.getString("alias"))
					.put("type", node.getString("type")).put("paramsInfo", args.optString(1))
					.put("isShowOnPhone", node.optBoolean("showOnPhone", true))
					.put("isAccessible", visibleNode(node.getString("id"), me) != null));
			return "reportId=" + key;
		}
		case "AIModule.getMobileReportStateBySessionId":
			return aiReports.get(args.getString(0));
		}
		throw new RmiError("CLIENT_METHOD_NOT_FOUND", "找不到方法 " + method);
	}

	// ---- data helpers ----

	private JSONObject user(String name) throws JSONException {
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("name").equals(name))
				return users.getJSONObject(i);
		return null;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++)
			if (value.equals(array.optString(i)))
				return true;
		return false;
	}

	private void index(JSONObject node, String parentId) throws IOException {
		try {
			nodes.put(node.getString("id"), node);
			parents.put(node.getString("id"), parentId);
			JSONArray children = node.optJSONArray("children");
			for (int i = 0; children != null && i < children.length(); i++)
				index(children.getJSONObject(i), node.getString("id"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A node limits who sees it by its "users" list; a node is visible only if its folders are. */
	private boolean visible(JSONObject node, JSONObject me) throws JSONException {
		JSONArray allowed = node.optJSONArray("users");
		return allowed == null || contains(allowed, me.getString("name"));
	}

	private JSONObject visibleNode(String id, JSONObject me) throws JSONException {
		for (String p = id; p != null; p = parents.get(p))
			if (!nodes.containsKey(p) || !visible(nodes.get(p), me))
				return null;
		return nodes.get(id);
	}

	private List<JSONObject> children(JSONObject parent, JSONObject me) throws JSONException {
		List<JSONObject> rtn = new ArrayList<JSONObject>();
		JSONArray children = parent.optJSONArray("children");
		for (int i = 0; children != null && i < children.length(); i++)
			if (me == null || visible(children.getJSONObject(i), me))
				rtn.add(children.getJSONObject(i));
		return rtn;
	}

	/** The node as the app reads it: without its children and access list, with hasChild and an icon. */
	private JSONObject view(JSONObject node, JSONObject me) throws JSONException {
		JSONObject rtn = new JSONObject();
		for (String key : names(node))
			if (!key.equals("children") && !key.equals("users"))
				rtn.put(key, node.get(key));
		rtn.put("hasChild", !children(node, me).isEmpty());
		if (!rtn.has("customImage"))
			rtn.put("customImage", ROOT_ID.equals(node.getString("type")) ? "FOLDER.gif" : "PAGE.gif");
		return rtn;
	}

	private JSONObject config(JSONObject item) throws JSONException {
		return new JSONObject().put("key", item.getString("key"))
				.put("value", item.getString("value").replace("{server}", "http://127.0.0.1:" + getPort()));
	}

	private boolean addFavorite(JSONObject me, String id) throws JSONException {
		JSONObject node = visibleNode(id, me);
		if (node == null)
			return false;
		JSONArray list = favorites.computeIfAbsent(me.getString("name"), k -> new JSONArray());
		synchronized (list) {
			for (int i = 0; i < list.length(); i++)
				if (list.getJSONObject(i).getString("id").equals(id))
					return true;
			list.put(new JSONObject().put("id", id).put("alias", node.getString("alias")).put("type", node.getString("type")));
		}
		return true;
	}

	private static Set<String> names(JSONObject obj) {
		Set<String> rtn = new TreeSet<String>();
		for (Iterator<String> it = obj.keys(); it.hasNext();)
			rtn.add(it.next());
		return rtn;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).trim();
	}

	// ---- files ----

	/** The user's offline pack: nodes.json, one zip per page, and version.txt when it holds spreadsheet reports. */
	private void pack(HttpExchange ex, Session session, String resId) throws IOException, JSONException {
		JSONObject me = user(session.user);
		JSONObject pack = me.optJSONObject("offlinePack");
		if (pack == null || !pack.getString("id").equals(resId)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		JSONArray list = new JSONArray();
		boolean spreadsheet = false;
		JSONArray pages = pack.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject node = visibleNode(pages.getString(i), me);
			if (node == null)
				continue;
			list.put(view(node, me));
			spreadsheet |= "SPREADSHEET_REPORT".equals(node.getString("type"));
			zip.putNextEntry(new ZipEntry(pages.getString(i) + ".zip"));
			zip.write(zip(new File(data, "pages/" + pages.getString(i))));
		}
		File version = new File(data, "pages/spreadsheetGlobal/version.txt");
		if (spreadsheet && version.exists()) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(Files.readAllBytes(version.toPath()));
		}
		zip.putNextEntry(new ZipEntry("nodes.json"));
		zip.write(list.toString().getBytes(StandardCharsets.UTF_8));
		zip.close();
		send(ex, 200, "application/zip", bytes.toByteArray());
	}

	/** A report's files; folders under pages/ that are not in the catalog (spreadsheetGlobal) go to every user. */
	private void sendZip(HttpExchange ex, Session session, String pageId) throws IOException, JSONException {
		File dir = new File(data, "pages/" + pageId);
		if (!dir.isDirectory() || !dir.getParentFile().getName().equals("pages")
				|| nodes.containsKey(pageId) && visibleNode(pageId, user(session.user)) == null)
			send(ex, 404, "text/plain", "not found");
		else
			send(ex, 200, "application/zip", zip(dir));
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip(zip, dir, "");
		zip.close();
		return bytes.toByteArray();
	}

	/** A subfolder goes in as its directory entry ("images/"), then its own files under that name. */
	private static void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory()) {
				zip.putNextEntry(new ZipEntry(name + "/"));
				zip(zip, files[i], name + "/");
			} else {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(files[i].toPath()));
			}
		}
	}

	private void screenShot(HttpExchange ex, String type, String pageId, byte[] body) throws IOException {
		if ("uploadFromIPad".equals(type)) {
			uploads.put(pageId, body);
			uploadTimes.put(pageId, System.currentTimeMillis() / 1000 * 1000);
			send(ex, 200, "text/plain", "ok");
		} else if (uploads.containsKey(pageId)) {
			sendBytes(ex, uploads.get(pageId), uploadTimes.get(pageId));
		} else {
			sendFile(ex, pageId + ".png", new File(data, "screenshots"));
		}
	}

	private void sendFile(HttpExchange ex, String name, File dir) throws IOException {
		File file = new File(dir, name);
		if (!file.isFile() || !file.getParentFile().equals(dir))
			send(ex, 404, "text/plain", "not found");
		else
			sendBytes(ex, Files.readAllBytes(file.toPath()), file.lastModified() / 1000 * 1000);
	}

	/** Sends with Last-Modified, or 304 when If-Modified-Since is not older; the app writes both dates in this format. */
	private void sendBytes(HttpExchange ex, byte[] body, long lastModified) throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.ENGLISH);
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		try {
			if (since != null && format.parse(since).getTime() >= lastModified) {
				send(ex, 304, null, new byte[0]);
				return;
			}
		} catch (ParseException e) {
		}
		ex.getResponseHeaders().add("Last-Modified", format.format(new Date(lastModified)));
		send(ex, 200, "image/png", body);
	}

	private void openResource(HttpExchange ex, Session session, Map<String, String> params) throws IOException, JSONException {
		String id = params.get("resid");
		boolean isPublic = "public".equals(params.get("user")) && shared.contains(id);
		if (session.user == null && !isPublic) {
			send(ex, 403, "text/html", "<html><body>请先登录</body></html>");
			return;
		}
		File page = new File(data, "pages/" + id + "/index.html");
		if (!isPublic && visibleNode(id, user(session.user)) == null || !page.getParentFile().getParentFile().getName().equals("pages") || !page.exists())
			send(ex, 404, "text/html", "<html><body>资源不存在</body></html>");
		else
			send(ex, 200, "text/html", Files.readAllBytes(page.toPath()));
	}

	private static Map<String, String> params(HttpExchange ex, byte[] body) throws IOException {
		Map<String, String> rtn = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		boolean form = type != null && type.startsWith("application/x-www-form-urlencoded");
		for (String text : new String[] { ex.getRequestURI().getRawQuery(), form ? new String(body, StandardCharsets.UTF_8) : null })
			if (text != null)
				for (String pair : text.split("&")) {
					String[] kv = pair.split("=", 2);
					if (!kv[0].isEmpty())
						rtn.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
		return rtn;
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type.startsWith("text/") ? type + "; charset=UTF-8" : type);
		ex.sendResponseHeaders(code, code == 304 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
