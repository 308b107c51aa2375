/*
 * Runs one HTTP request on an AsyncTask background thread and posts the result to a Handler.
 * Callers set the action code, URL and, as the action needs, params, credentials or file path,
 * then execute. runRequest uses the action code to choose a GET or POST for a JSON array or
 * object, or a file upload. Each request is tried at most twice, and null is delivered when both
 * attempts fail.
 */
package com.elvetra.libs.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.elvetra.libs.common.Logger;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.StringEntity;

public class HttpTask extends AsyncTask<Void, Integer, Object> {
	
	private int action;
	private Handler handler;
	private Context context;
	private String url;
	private String filePath;
	
	private List<NameValuePair> params = null;
	private UsernamePasswordCredentials credentials = null;
	private StringEntity entity = null;

	/**
	 * Action codes: 1 is GET for an array, 2 is GET for an object, 3 is POST for an array, 4 is
	 * POST for an object, 5 is file upload. A null url or an unknown code returns null.
	 */
	protected Object runRequest(Void... p) {
		Object rs = null;
		HttpRequester httpRequester = new HttpRequester();
		switch (action) {
		case 1:
			// xu ly GET voi JSON Array
			if (url != null) {
				Logger.info("HttpControl", "get json array url = " + url);
				rs = httpRequester.getJsonArray(url);
				// A second attempt is made only when the first returns null. A success on the
				// first try returns at once, without logging the result.
				if (rs == null) {
					rs = httpRequester.getJsonArray(url);	
				} else {
					return rs;
				}
				if (rs != null) {
					Logger.info("HttpControl", "return = " + rs.toString());
					return rs;
				}
			}
			break;

		case 2:
			// xu ly GET voi JSON Object
			if (url != null) {
				Logger.info("HttpControl", "get json object url = " + url);
				rs = httpRequester.getJsonObject(url);
				if (rs != null) {
					Logger.info("HttpControl", "return = " + rs.toString());
					return rs;
				}
				rs = httpRequester.getJsonObject(url);
				if (rs != null) {
					return rs;
				}
			}
			break;

		case 3:
			// xu ly POST voi JSON Array
			if (url != null) {
				// params is logged before the request, so actions 3 and 4 need setParams called
				// with a non-null list.
				Logger.info("HttpControl", "ACTION_POST_JSON_ARRAY = " + params.toString());

				rs = httpRequester.postJsonArray(url, params, credentials,
						entity);
				if (rs != null) {
					Logger.info("HttpControl", "return = " + rs.toString());
					return rs;
				}
				rs = httpRequester.postJsonArray(url, params, credentials,
						entity);
				if (rs != null) {
					return rs;
				}
			}
			break;

		case 4:
			// xu ly POST voi JSON Object
			if (url != null) {
				Logger.info("HttpControl", "ACTION_POST_JSON_OBJECT = " + params.toString());
				rs = httpRequester.postJsonObject(url, params, credentials, entity);
				if (rs != null) {
					Logger.info("HttpControl", "return = " + rs.toString());
					return rs;
				}
				rs = httpRequester.postJsonObject(url, params, credentials, entity);
				if (rs != null) {
					return rs;
				}
			}
			break;
			
		case 5:
			// upload a file, then read the JSON object reply
			if (url != null) {
				rs = httpRequester.postFileForJson(filePath, url);
				if (rs == null) {
					rs = httpRequester.postFileForJson(filePath, url);
					
				} else {
					return rs;
				}
				if (rs != null) {
					return rs;
				}
			}
			break;
		}
		return null;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public void setCredentials(UsernamePasswordCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Passes the values to AsyncTask's default onProgressUpdate.
	 */
	protected void reportProgress(Integer... values) {
		super.onProgressUpdate(values);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	@Override
	protected Object doInBackground(Void... p) {
		return runRequest(p);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A cancelled task sends nothing. Otherwise the handler receives the result, null
		// included, as the message object.
		if (!isCancelled()) {
			if (handler != null) {
				Message message = handler.obtainMessage();
				message.obj = result;
				message.sendToTarget();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}
}
