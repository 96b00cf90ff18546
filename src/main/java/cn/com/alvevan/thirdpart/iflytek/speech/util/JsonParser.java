package cn.com.alvevan.thirdpart.iflytek.speech.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of a dictation result.
 */
public class JsonParser {

	/**
	 * Joins the first candidate word (cw[0].w) of every entry of "ws"; "" if the JSON cannot be
	 * read.
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			// A missing ws key also ends in the empty result.
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// An empty cw array throws JSONException, which empties the whole result.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return ret.toString();
	}
}
