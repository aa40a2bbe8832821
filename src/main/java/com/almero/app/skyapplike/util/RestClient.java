/*
 * Sends one JSON POST per call and reads the whole reply into memory before parsing it. Any
 * failure, from connecting to parsing, is logged and returns null. The connection is disconnected
 * on every path.
 */
package com.almero.app.skyapplike.util;

import com.almero.app.skyapplike.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * JSON over HTTP to the store server.
 */
public class RestClient {

	/**
	 * POSTs body as JSON to url and gives the reply as a JSONObject, or null on any failure.
	 */
	public static JSONObject connect(String url, String body) {
		HttpURLConnection conn = null;
		try {
			Log.i("connect " + url + " " + body);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constant.CONNECTION_TIME_OUT);
			conn.setReadTimeout(Constant.CONNECTION_TIME_OUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			// For an error status such as 404 or 500, getInputStream throws, so the caller gets
			// null and never sees the error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int size;
			while ((size = in.read(buffer)) != -1) {
				reply.write(buffer, 0, size);
			}
			in.close();
			// A reply that is not a JSON object throws JSONException here, and that also yields
			// null.
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("connect failed " + url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
