/*
 * Checks connectivity, then runs each load call's HTTP request on a new thread. request turns the
 * params into a form-encoded POST body and blocks for the reply. It throws on any I/O failure or
 * on a status of 400 or more. load posts either onLoad or onError back through a Handler bound to
 * the main looper.
 */
package com.gartavan.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.gartavan.net.exception.NoConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests a URL off the main thread and delivers the body, or the failure, on the main thread.
 * Params are posted form-encoded in UTF-8; without params the request is a plain GET.
 */
public class ConnectionManager {

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ConnectionManager(Context context) {
		this.context = context;
	}

	public void load(final String url, final Params params, final ConnectionListener listener) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no connected network the error is reported at once on the caller's thread, not
		// posted, and no thread is started.
		if (info == null || !info.isConnected()) {
			listener.onError(new NoConnectionException());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = request(url, params);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onLoad(body);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(e);
						}
					});
				}
			}
		}).start();
	}

	private static String request(String url, Params params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (params != null && !params.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					// URLEncoder writes a space as '+', so {q: "a b", n: 2} becomes q=a+b&n=2.
					// Values pass through String.valueOf, so a null value is sent as the text
					// null.
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				}
				// Enabling output makes HttpURLConnection send a POST, and the body must be
				// written before the response code is read.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(sb.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			in.close();
			// Decoding only after the whole body is buffered keeps a multibyte UTF-8 character
			// that is split across two 4096-byte reads intact.
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
