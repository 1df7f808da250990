/*
 * Lazily builds one Apache HttpClient that the whole app shares. It uses a UTF-8 content charset,
 * a 10 s connect timeout and a 30 s read timeout. The method is synchronized, so two first calls
 * cannot build two clients.
 */
package com.sellanor.pengpenggou.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The one HttpClient the app shares. Its connection manager is thread safe, since requests run
 * from several background tasks at once.
 */
public class CustomHttpClient {
	/**
	 * In milliseconds: 10 * 1000 gives 10 s to establish a connection.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	/**
	 * Gives up on a read after 30 s without data on an open socket.
	 */
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	private static HttpClient customHttpClient;

	private CustomHttpClient() {
	}

	public static synchronized HttpClient getHttpClient() {
		if (customHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
			// This client only supplies its default scheme registry (http and https); the client
			// built on the thread-safe manager is the one kept.
			DefaultHttpClient client = new DefaultHttpClient(params);
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params,
					client.getConnectionManager().getSchemeRegistry());
			customHttpClient = new DefaultHttpClient(manager, params);
		}
		return customHttpClient;
	}
}
