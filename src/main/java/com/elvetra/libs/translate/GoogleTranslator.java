/*
 * Translates a word by sending an HTTP GET to a URL built from a base64-decoded string resource,
 * then joining the first string of each segment in the first array of the JSON reply. Any
 * encoding, network or parse failure ends in an empty string rather than an exception.
 */
package com.elvetra.libs.translate;

import android.content.Context;

import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.Logger;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class GoogleTranslator
{

	public static String translate(String word, String langFrom, String langTo,
			Context context) {
		String result = "";
		try {
			// If encoding fails, the method returns "" before any request is made.
			word = URLEncoder.encode(word, "UTF-8");
		} catch (Exception e) {
			return result;
		}
		try {
			// The decoded template is filled positionally with langFrom, langTo and the encoded
			// word, in that order.
			String url = String.format(
					CommonUtils.base64Decode(context
							.getString(R.string.g_api)), langFrom,
					langTo, word);

			HttpParams httpParams = new BasicHttpParams();
			// The connection gets 4 s to open, and a read fails after 10 s without data; either
			// timeout lands in the catch below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 4000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);

			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet get = new HttpGet(url);

			HttpResponse resp = client.execute(get);
			if (resp != null) {
				result = EntityUtils.toString(resp.getEntity(), "UTF-8");
				client.getConnectionManager().shutdown();
				// collapse empty array slots so the response parses as JSON
				while (result.contains(",,"))
					result = result.replace(",,", ",");
				// Example: [[["Hola ","Hello "],["mundo","world"]]] gives two segments, and their
				// first strings join to "Hola mundo".
				JSONArray arr = new JSONArray(result).getJSONArray(0);
				result = "";

				for (int i = 0; i < arr.length(); i++)
					result += arr.getJSONArray(i).getString(0);
			}
		}
		catch (Exception e) {
			Logger.log("Google translate", e.toString());
			result = "";
		}
		return result;
	}
}
