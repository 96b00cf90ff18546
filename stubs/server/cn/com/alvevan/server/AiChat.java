// Stand-in for the AI chat server (AI_SERVER = <report server>/ai, paths /chat/...): it answers a
// request's text from the report server's catalog: a report named -> open it, a page command -> that
// command, several reports matching -> a question listing them, else a text answer. An answer asked
// with a sessionkey that no logged-in session of the report server holds gets an error reply.
package cn.com.alvevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AiChat implements HttpHandler {
	private static final String[][] COMMANDS = { { "关闭", "#closeReport" }, { "下一页", "#reportNextPage" },
			{ "上一页", "#reportPrevPage" }, { "最后一页", "#reportLastPage" }, { "第一页", "#reportFirstPage" } };

	private final Collection<JSONObject> nodes;
	private final Predicate<String> sessionKeys;
	private final Map<String, String> requests = new ConcurrentHashMap<String, String>();

	AiChat(Collection<JSONObject> nodes, Predicate<String> sessionKeys) {
		this.nodes = nodes;
		this.sessionKeys = sessionKeys;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body = "";
		try {
			String path = ex.getRequestURI().getPath().substring("/ai/chat/".length());
			Map<String, String> params = new HashMap<String, String>();
			for (String text : new String[] { ex.getRequestURI().getRawQuery(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) })
				for (String pair : text == null ? new String[0] : text.split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2)
						params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
				}
			if (path.equals("req")) {
				String reqid = UUID.randomUUID().toString();
				requests.put(reqid, params.get("msg"));
				body = new JSONObject().put("reqid", reqid).toString();
			} else if (path.equals("ans") && !sessionKeys.test(params.get("sessionkey"))) {
				send(ex, 403, new JSONObject().put("error", "会话已失效").toString());
				return;
			} else if (path.equals("ans") || path.equals("imreq")) {
				String msg = path.equals("ans") ? requests.remove(params.get("reqid")) : params.get("msg");
				body = new JSONObject().put("data", answer(msg == null ? "" : msg)).toString();
			} else if (!path.equals("test") && !path.equals("changetabs")) {
				send(ex, 404, "not found");
				return;
			}
			send(ex, 200, body);
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		}
	}

	private JSONObject answer(String msg) throws JSONException {
		JSONObject data = new JSONObject().put("state", 0).put("rptid", "").put("parm", new JSONArray());
		for (String[] command : COMMANDS)
			if (msg.contains(command[0]))
				return data.put("rptid", command[1]);
		String key = msg.replace("打开", "").replaceAll("[\\p{P}\\s]", "");
		JSONObject named = null;
		List<JSONObject> matching = new ArrayList<JSONObject>();
		for (JSONObject node : nodes) {
			String alias = node.optString("alias");
			if (ReportServer.ROOT_ID.equals(node.optString("type")) || alias.isEmpty())
				continue;
			if (msg.contains(alias) && (named == null || alias.length() > named.optString("alias").length()))
				named = node;
			if (!key.isEmpty() && alias.contains(key))
				matching.add(node);
		}
		if (named == null && matching.size() == 1)
			named = matching.get(0);
		if (named != null)
			return data.put("rptid", named.getString("id"));
		if (matching.size() > 1) {
			StringBuilder ret = new StringBuilder("打开哪一个报表");
			for (JSONObject node : matching)
				ret.append("？").append(node.getString("alias"));
			return data.put("state", 2).put("ret", ret.toString());
		}
		return data.put("ret", "没有找到“" + msg + "”对应的报表");
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
