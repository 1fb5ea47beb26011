package com.lib.customtools;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpTools {

	private static final String Tag = "HttpTools";

	// POSTs the fields form-encoded to url; returns the answer's body, or null when no answer comes.
	// The system property "lgt.service" (e.g. "http://127.0.0.1:8090") replaces the scheme and host of the app's own
	// service addresses; a server that the user types is asked as typed.
	public static String get_https_post_response(Context context, String url, Map<String, String> fields) {
		String service = System.getProperty("lgt.service", "");
		if (service.length() > 0) {
			url = url.replaceFirst("^https://(geotrace|service-host)\\.example(?=/)", service);
		}

		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (body.length() > 0) body.append('&');
				String value = field.getValue() == null ? "" : field.getValue();
				body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}

			// openConnection gives an HttpsURLConnection for https addresses
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				answer.write(buffer, 0, count);
			}
			in.close();

			return answer.toString("UTF-8").trim();
		} catch (Exception e) {
			Logger.e(Tag, "No answer from " + url, e, false);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
