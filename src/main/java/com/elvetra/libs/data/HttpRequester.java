/*
 * Performs blocking HTTP requests with the Apache client and parses the replies as JSON. getString
 * and postForString do the network work. The JSON methods wrap their result and turn any failure
 * into null, including a null body, since the JSON constructors throw on it. GET requests go
 * through a client with a separately registered https scheme, while POST and file upload use a
 * plain client.
 */
package com.elvetra.libs.data;

import com.elvetra.libs.common.Logger;

import java.io.File;
import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequester {

	/**
	 * Returns null on any failure, whether a network error, a non-200 status or a body that is not
	 * a JSON array.
	 */
	public JSONArray getJsonArray(String url) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(getString(url));
		} catch (Exception e) {}
		return jsonArray;
	}
	
	/**
	 * Registers an https scheme on port 443 backed by a TLS context, then builds a new client that
	 * shares the old one's connection manager and params. It returns null if setup fails, and
	 * getString's execute then throws into its catch and yields null.
	 */
	private HttpClient createTrustingClient(HttpClient client) {

		DefaultHttpClient httpClient = null;

		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// default trust managers: server certificates and host names are verified
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new TrustingSocketFactory(ctx, null);
			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", ssf, 443));
			httpClient = new DefaultHttpClient(ccm, client.getParams());

		} catch (Exception ex) {
			httpClient = null;
		}

		return httpClient;
	}
	public JSONArray postJsonArray(String url, List<NameValuePair> params, UsernamePasswordCredentials credentials, StringEntity entity) {
		JSONArray jsonArray = null;

		try {
			jsonArray = new JSONArray(postForString(url, params, credentials, entity));
		} catch (Exception ex) {
		}

		return jsonArray;
	}
	/**
	 * Returns the body decoded as UTF-8 only for status 200. Any other status, or any exception,
	 * gives null, and exceptions are logged.
	 */
	public String getString(String url) {
		String rs = null;
		try {
			HttpResponse response;
			HttpGet request = new HttpGet(new URI(url));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			
			httpclient = (DefaultHttpClient) createTrustingClient(httpclient);
			response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				rs = EntityUtils.toString(response.getEntity(), "UTF-8");
			}

		} catch (Exception ex) {
			Logger.error("Error", ex.toString());
		}

		return rs;
	}
	/**
	 * Unlike getString, this reads the body whatever the status code. A Basic auth header is added
	 * up front when credentials are given, instead of waiting for a challenge. Failures are logged
	 * and give null.
	 */
	private String postForString(String url, List<NameValuePair> params, UsernamePasswordCredentials credentials, StringEntity entity) {
		String rs = null;
		BasicScheme bs = new BasicScheme();
		HttpClient client = new DefaultHttpClient();
		try {
			// The url is sent as given, its percent-escapes kept.
			HttpPost postForm = new HttpPost(url);
			if (credentials != null) {
				postForm.addHeader(bs.authenticate(credentials, postForm));
			}
			if (entity != null) {
				postForm.setEntity(entity);
				postForm.setHeader("Accept", "application/json");
				postForm.setHeader("Content-type", "application/json");
			}
			// Non-empty form params replace any JSON entity set above, and its JSON Content-type
			// header with it. The JSON Accept header stays on the request.
			if (params != null && params.size() > 0) {
				postForm.removeHeaders("Content-type");
				postForm.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}

			HttpResponse response = client.execute(postForm);
			// No charset is passed, so decoding uses the charset the response declares, falling
			// back to the library default.
			rs = EntityUtils.toString(response.getEntity());

		} catch (Exception ex) {
			Logger.error("Error", ex.toString());
		}
		return rs;
	}
	public JSONObject getJsonObject(String url) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getString(url));
		} catch (Exception ex) {
		}
		return jsonObject;
	}
	public JSONObject postJsonObject(String url, List<NameValuePair> params, UsernamePasswordCredentials credentials, StringEntity entity) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(postForString(url, params, credentials, entity));
		} catch (Exception ex) {

		}
		return jsonObject;
	}
	/**
	 * Sends the file as a multipart part named "file" and parses the reply as a JSON object
	 * whatever the status. Any failure, including a missing file, gives null.
	 */
	public JSONObject postFileForJson(String filePath, String url) {
		JSONObject rs = null;
		File file = new File(filePath);
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			MultipartEntity multipartEntity = new MultipartEntity();

			FileBody fileBody = new FileBody(file);
			multipartEntity.addPart("file", fileBody);
			httpPost.setEntity(multipartEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			rs = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

		} catch (Exception e) {

		}
		return rs;
	}

}
