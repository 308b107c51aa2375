/*
 * Fetches a translation from the URL that CommonUtils builds and returns its "data" field only
 * when the JSON reply has status 1 and code 200. A null or empty reply, any other status or code,
 * or a parse error gives "".
 */
package com.elvetra.libs.translate;

import com.elvetra.libs.common.CommonUtils;

import org.json.JSONObject;

public class ServerTranslator {

	public static String translate(String word, String langFrom,
			String langTo, String channelUrl, String cyclicUrl) {
		String result = "";
		String url = CommonUtils.buildTranslateUrl(word, langFrom, langTo,
				channelUrl, cyclicUrl);
		String json = CommonUtils.fetchUrl(url);

		if (!(json == null || json.equals(""))) {
			try {
				JSONObject object = new JSONObject(json);
				int status = object.getInt("status");
				int code = object.getInt("code");

				if (status == 1 && code == 200) {
					result = object.getString("data");
				}
			}
			catch (Exception e) {
			}

		}
		return result;
	}
}
