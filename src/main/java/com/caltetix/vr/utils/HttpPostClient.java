/*
 * Sends HTTP POST requests and returns the body of a 200 response as a string. postSSL wraps one
 * form field in a hand-built multipart body, while the JSON methods send a raw UTF-8 JSON body;
 * the three-argument postSSLJson picks the HTTPS or plain path from the URL text. Both HTTPS paths
 * install a new TLS context as the process-wide default socket factory, so every
 * HttpsURLConnection created afterwards uses it. Non-200 codes and IO errors are logged rather
 * than thrown and give an empty string or null, depending on the method.
 */
package com.caltetix.vr.utils;

import android.text.TextUtils;
import android.util.Log;

import com.caltetix.vr.CvrLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class HttpPostClient {
	private static final String TAG = "Cvr:HttpPostClient";
	private static final String VideoTestDataCharSet = "UTF-8";

	/**
	 * params must hold a videoTestData entry, otherwise an empty string is returned before any
	 * connection is made. Returns null only when neither TLS nor TLSv1.2 can be obtained, and an
	 * empty string on a non-200 status or an IO failure. The 500 ms connect and read timeouts are
	 * much shorter than the 3000 ms used by the JSON methods.
	 */
	public static String postSSL(String urlStr, Map<String, String> params, boolean isSSL) {
		HttpURLConnection urlConnection = null;
		String resultStr = "";
		String videoTestData = null;
		if (params == null || (videoTestData = params.get("videoTestData")) == null) {
			Log.e(TAG, "write Stream failed, HttpPostClient, params are not valid");
			return resultStr;
		}
		try {
			SSLContext sc = null;
			try {
				// The generic TLS name is tried first; TLSv1.2 is only a fallback for when it is
				// not available.
				sc = SSLContext.getInstance("TLS");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "创建套接字失败1！");
				try {
					sc = SSLContext.getInstance("TLSv1.2");
				} catch (NoSuchAlgorithmException e1) {
					Log.e(TAG, "创建套接字失败2！");
					return null;
				}
			}
			// Platform default trust managers verify the server certificate
			sc.init(null, null, new SecureRandom());
			URL url = null;

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			// A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body
			// streams without a known total length.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(500);
			urlConnection.setReadTimeout(500);
			// writeStream's delimiter lines are this boundary with two more leading dashes, as
			// multipart requires, so changing one string without the other breaks parsing of the
			// form.
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");

			OutputStream out = urlConnection.getOutputStream();

			// writeStream closes the output stream, which ends the chunked body before
			// getResponseCode waits for the reply.
			writeStream(out, videoTestData);

			if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				resultStr = readStream(in);
			} else {
				Log.i(TAG, "responseCode: " + urlConnection.getResponseCode());
			}
		} catch (IOException | KeyManagementException e) {
			CvrLog.e(TAG, "KeyManagementException" + e.toString());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return resultStr;
	}



	public static String postSSLJson(String urlStr, String json, boolean isSSL){
		String checkUrlStr = urlStr.toUpperCase();
		if (checkUrlStr.contains("HTTPS:"))
			return postSSLJson(urlStr, json);
		else
			return postJson(urlStr, json);
	}



	/**
	 * Sends Json as an application/json body with 3000 ms timeouts. Returns the body of a 200
	 * response, an empty string on any other status or an IO error, or null when no TLS context
	 * can be obtained. Json must not be null, because getBytes is called on it to set
	 * Content-Length.
	 */
	public static String postSSLJson(String urlStr,String Json) {
		HttpURLConnection urlConnection = null;
		String resultStr = "";
		Log.d(TAG, "unload data1:" + Json);

		try {
			SSLContext sc = null;
			try {
				sc = SSLContext.getInstance("TLS");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "创建套接字失败1！");
				try {
					sc = SSLContext.getInstance("TLSv1.2");
				} catch (NoSuchAlgorithmException e1) {
					Log.e(TAG, "创建套接字失败2！");
					return null;
				}
			}
			// Platform default trust managers verify the server certificate
			sc.init(null, null, new SecureRandom());
			URL url = null;
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			int contentLength = Json.getBytes().length;
			urlConnection.setRequestProperty("Content-Length", String.valueOf(contentLength));
			urlConnection.setUseCaches(false);
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			urlConnection.setRequestProperty("Content-Type", "application/json");

			// An empty body skips opening the output stream, so nothing is written before
			// getResponseCode sends the request.
			if ((Json != null) && !TextUtils.isEmpty(Json)) {
				Json.getBytes();
				OutputStream out = urlConnection.getOutputStream();
				out.write(Json.getBytes("UTF-8"));
				out.flush();
				out.close();
			}
			int status = urlConnection.getResponseCode();
			if (status  == HttpsURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				resultStr = readStream(in);
			} else {
				Log.d(TAG, "responseCode:" + urlConnection.getResponseCode());
			}
		} catch (IOException | KeyManagementException e) {
			Log.e(TAG, "Http SSL Post error:" + e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return resultStr;
	}

	/**
	 * Decodes the whole stream as UTF-8, one char at a time, whatever charset the response
	 * declares. The BufferedReader keeps each read call from going to the network. An empty body
	 * gives an empty string.
	 */
	private static String readStream(InputStream in) throws IOException {
		Reader inReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String response = "";
		int c;
		StringBuilder sb = new StringBuilder();
		while ((c = inReader.read()) >= 0) {
			sb.append((char) c);
		}
		response = sb.toString();
		return response;
	}

	/**
	 * Builds a one-part multipart/form-data body: the opening delimiter, a Content-Disposition
	 * header naming the videoTestData field, a blank line, the raw value, then the closing
	 * delimiter ending in two dashes. The value is inserted unchanged, so it must not contain the
	 * delimiter line. Closing the stream ends the body, so nothing can be appended afterwards.
	 */
	private static void writeStream(OutputStream out, String videoTestData)
			throws IOException {
		if (videoTestData != null && out != null) {
			StringBuffer strToWrite = new StringBuffer();
			strToWrite.append("------WebKitFormBoundary7MA4YWxkTrZu0gW\r\n");
			strToWrite.append("Content-Disposition: form-data; name=\"videoTestData\"\r\n\r\n");
			strToWrite.append(videoTestData);
			strToWrite.append("\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW--\r\n");
			out.write(strToWrite.toString().getBytes(VideoTestDataCharSet));
			out.flush();
			out.close();
			strToWrite = null;
		} else {
			// Separate messages show which argument was null.
			if (videoTestData == null) {
				Log.e(TAG, "write Stream failed, HttpPostClient, params are not valid1");
			} else {
				Log.e(TAG, "write Stream failed, HttpPostClient, params are not valid");
			}
		}

	}

	public static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(
				X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public void checkServerTrusted(
				X509Certificate[] chain, String authType)
				throws CertificateException {

		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

	}

	public static class TrustHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			if (hostname != null) {
				return true;
			}

			return false;
		}

	}
	/**
	 * Plain-HTTP counterpart of postSSLJson, with the same headers and 3000 ms timeouts. It
	 * returns null rather than an empty string on a non-200 status or an IO error, so callers must
	 * handle null. jsonStr must not be null, because its length is read for Content-Length.
	 */
	public static String postJson(String urlStr,String jsonStr) {
		String requestResult = null;
		HttpURLConnection connection = null;// 声明连接对象
		try {
			URL url = new URL(urlStr);// 建立连接
			connection = (HttpURLConnection) url.openConnection(); // 打开连接

			connection.setDoInput(true);
			connection.setDoOutput(true);// 允许链接写入数据
			connection.setRequestMethod("POST");// 设置提交方式
			connection.setRequestProperty("Content-Length", jsonStr.getBytes().length + "");

			connection.setUseCaches(false);
			connection.setChunkedStreamingMode(0);
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setRequestProperty("Content-Type", "application/json");
			if (!TextUtils.isEmpty(jsonStr)) {
				OutputStream out = connection.getOutputStream();
				out.write(jsonStr.getBytes("UTF-8"));
				out.flush();
				out.close();
			}
			// HTTP_OK is inherited from HttpURLConnection and is 200, so this check applies to
			// plain HTTP connections as well.
			if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream in = new BufferedInputStream(connection.getInputStream());
				requestResult = readStream(in);
			} else {
				Log.d(TAG, "responseCode:" + connection.getResponseCode());
			}

		} catch (MalformedURLException e) {
			Log.e(TAG, "Http Post error :" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Http Post error :" + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();// 关闭连接
			}
		}
		return requestResult;

	}
}
