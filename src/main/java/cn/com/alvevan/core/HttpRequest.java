package cn.com.alvevan.core;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain form POST for the sign-in services.
 */
public class HttpRequest {

	/**
	 * Posts param as an application/x-www-form-urlencoded body and returns the response body, or
	 * null when the request fails or the server does not answer 2xx.
	 */
	public static String sendPost(String url, String param) {
		// The caller must encode param already; it is sent as given.
		RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), param);
		Request request = new Request.Builder().url(url).post(body).build();
		try {
			// A new client for each call, and execute blocks until the answer arrives.
			Response response = new OkHttpClient().newCall(request).execute();
			try {
				if (!response.isSuccessful())
					return null;
				return response.body().string();
			} finally {
				// Closing releases the connection on the non-2xx path too.
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
