/*
 * Runs one request off the main thread, chosen by the message id of the WebserviceMess passed in,
 * and hands the result to the Handler as a Message whose what field is that id. processRequest
 * does the dispatching. Category and video lists are fetched over HTTP, with a fallback to JSON
 * cached through AppPrefs. A word is translated through a server translator or GoogleTranslator.
 * Ad lists are parsed from, or downloaded into, an XML file on storage. onPreExecute builds a
 * progress dialog that is shown only when showDialog is true, and onPostExecute posts the result
 * and dismisses the dialog unless the task was cancelled.
 */
package com.elvetra.libs.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.elvetra.libs.R;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.StorageUtils;
import com.elvetra.libs.entry.AdEntry;
import com.elvetra.libs.entry.Mean;
import com.elvetra.libs.entry.TranslateEntry;
import com.elvetra.libs.entry.VideoCategoryEntry;
import com.elvetra.libs.entry.VideoEntry;
import com.elvetra.libs.entry.WebserviceMess;
import com.elvetra.libs.translate.GoogleTranslator;
import com.elvetra.libs.translate.ServerTranslator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebserviceTask extends AsyncTask<Void, Void, Object> {
	private final Context context;
	private final Handler handler;
	private final WebserviceMess request;

	/**
	 * Created in onPreExecute on every run, but shown only when showDialog is true, using title
	 * and message.
	 */
	private ProgressDialog progressDialog = null;
	private Boolean showDialog;
	private String title, message;
	/**
	 * onCancelled shuts this client's connection manager down when the field is non-null.
	 */
	HttpClient httpClient;

	public WebserviceTask(Context context, Handler handler, WebserviceMess messRequest) {
		this.context = context;
		this.handler = handler;
		this.request = messRequest;
		this.showDialog = false;
		System.gc();
	}
	
	/**
	 * Parses the ad XML at subFolder/ads/filename into a list of AdEntry. If the file does not
	 * exist, the response carries only the message id and no data. If parsing fails partway, the
	 * entries collected before the error are still returned.
	 */
	private WebserviceMess loadAdsFromFile(final String subFolder, final String filename){

		WebserviceMess messResponse = new WebserviceMess();
		messResponse.setMessId(request.getMessId());
		
		File f = null;
		InputStream fis = null;
		ArrayList<AdEntry> items = new ArrayList<AdEntry>();
		try {
			f = StorageUtils.findExistingFile(context, subFolder + File.separator + "ads", filename);// Check for an existing file
			if (f == null) {
				return messResponse;
			}
			fis = new FileInputStream(f.getPath());
			XmlPullParserFactory factory;

			factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(fis, "UTF-8");
			int eventType = xpp.getEventType();
			AdEntry item = null;
			String currentPackage = context.getPackageName();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("ad")) {
						item = new AdEntry();
						// Each attribute is read in its own try block, so one bad attribute leaves
						// just that field unset. For example, a num_popup that is not an integer
						// is skipped and the rest of the entry survives.
						try {
							item.setAppname(xpp.getAttributeValue(null, "appname"));
						} catch (Exception e) {
						}
						try {
							item.setIcon(xpp.getAttributeValue(null, "icon"));
						} catch (Exception e) {
						}
						try {
							item.setPack(xpp.getAttributeValue(null, "pack"));
						} catch (Exception e) {
						}
						try {
							String desc = xpp.getAttributeValue(null, "des");
							if(desc!=null){
								// A literal backslash followed by n in the des attribute becomes a
								// real newline.
								item.setDes(desc.replace("\\n", "\n"));
							}
						} catch (Exception e) {
						}
						try {
							item.setNum_popup(Integer.parseInt(xpp.getAttributeValue(null, "num_popup")));
						} catch (Exception e) {
						}
						if(item.getPack() != null && !item.getPack().equals(currentPackage)){ //ignore current package and ads without one
							if(!containsPack(items, item)){ //ignore existed
								items.add(item);
							}
						}
						
					}

				// The START_TAG case has no break and falls through to here, but this case only
				// breaks, so the fall-through has no effect.
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
			fis.close();
		} catch (Exception e) {
			Logger.error("Error", e.toString());
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ex) {
			}
		}
		messResponse.setData(items);
		return messResponse;
	}
	
	// request object includes: messageId and data: url, subFolder, filename
	private WebserviceMess downloadAds(String url, String subFolder, String filename){
		// The response carries only the message id and no data; the useful result is the file
		// written to storage.
		WebserviceMess messResponse = new WebserviceMess();
		messResponse.setMessId(request.getMessId());

		if (!CommonUtils.isNetworkAvailable(context)) {
			return messResponse;
		}
		InputStream in = null;
		OutputStream out = null;
		// An existing file keeps its path, so a finished download replaces it; otherwise the file
		// is created under subFolder/ads.
		File f = StorageUtils.findExistingFile(context, subFolder + File.separator + "ads", filename);// Check for an existing file
		if (f == null) {// file has not download yet
			f = StorageUtils.getOrCreateFile(context, subFolder, "ads", filename);
		}
		if (f == null) {
			return messResponse;
		}
		// written beside the file and moved over it only when complete
		File part = new File(f.getPath() + ".part");
		try {
			HttpResponse response = (new DefaultHttpClient()).execute(new HttpGet(url));
			in = response.getEntity().getContent();

			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				// When the task is cancelled, copying stops and the partial data is neither
				// renamed nor kept.
				if (isCancelled()) {
					break;
				}
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			if (!isCancelled()) {
				// Renaming only after a complete copy means a failed or cancelled download leaves
				// the previous file intact. The return value of renameTo is ignored.
				part.renameTo(f);
			}

		} catch (Exception e) {
			Logger.error("Error", e.toString());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception ex) {
			}
			// After a successful rename the .part path no longer exists, so this delete has
			// nothing to remove; after a failure it clears the partial data.
			part.delete();
		}
		return messResponse;
	}
	
	private void dismissDialog() {
		if (progressDialog != null) {
			if (context != null && context instanceof Activity) {
				// If the Activity is finishing, dismissing the dialog will throw an exception.
				if (((Activity) context).isFinishing()) {
					return;
				}
			}
			try {
				// Any exception from dismiss, such as one raised when the window is already
				// detached, is swallowed.
				progressDialog.dismiss();
			} catch (Exception ex) {
			}
		}
	}
	
	private static boolean containsPack(ArrayList<AdEntry> list, AdEntry item){
		if(list==null || item==null){
			return false;
		}
        for (AdEntry ads : list) {
            // Every entry already in the list has a non-null pack, because loadAdsFromFile adds
            // only those.
            if (ads.getPack().equals(item.getPack())) {
                return true;
            }
        }
		return false;
	}
	
	private WebserviceMess fetchCategories() {
		WebserviceMess messResponse = new WebserviceMess();

		String categoryListResponse = "";
		String categoriesUrl = "http://video.app.example/v1/category";

		ArrayList<VideoCategoryEntry> categoryEntries = new ArrayList<VideoCategoryEntry>();
		// The list is attached before any parsing, so the response always carries a list, possibly
		// empty. No message id is set here, and onPostExecute takes the id from the request
		// instead.
		messResponse.setData(categoryEntries);

		try{
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(categoriesUrl));
			// an error status is read like a failed request: the cached list is kept and used
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(response.getStatusLine().toString());
			categoryListResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The raw body is cached under the empty category id; any exception, including a
			// non-200 status, reads that cache instead.
			AppPrefs.setCacheVideoList(context, "", categoryListResponse);
		}catch (Exception e){
			categoryListResponse = AppPrefs.getCacheVideoList(context, "");
		}

		JSONObject jsonData = null;
		try{
			// An empty or malformed body, or one with no "data" object, leaves jsonData null and
			// the list empty.
			jsonData = new JSONObject(categoryListResponse).optJSONObject("data");
		}
		catch(Exception e){

		}
		if(jsonData!=null){
			JSONArray jsonArray = jsonData.optJSONArray("items");
			String currentLanguage = AppPrefs.getCodeLanguage(context);

			for (int indexCate = 0; indexCate < jsonArray.length(); indexCate++) {
				VideoCategoryEntry videoCategoryEntry = new VideoCategoryEntry(jsonArray.optJSONObject(indexCate));
				// continue if lang category is VI and language is not VI
				if(videoCategoryEntry.getId().equals("16") && !currentLanguage.equals("vi")){ // VI only
					continue;
				}

				categoryEntries.add(videoCategoryEntry);
			}

		}

		return messResponse;
	}

	private WebserviceMess fetchVideos() {

		WebserviceMess messResponse = new WebserviceMess();

		// The request data must be the category id as a String; the same id also forms the cache
		// key.
		String categoryId = (String) request.getData();
		String responseList = "";
		String videoListUrl = "http://video.app.example/v1/video?categoryId=" + categoryId;
		ArrayList<VideoEntry> videosCanShow = new ArrayList<VideoEntry>();
		messResponse.setData(videosCanShow);

		try{
			HttpResponse rpVideoList = new DefaultHttpClient().execute(new HttpGet(videoListUrl));
			if (rpVideoList.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(rpVideoList.getStatusLine().toString());
			responseList = EntityUtils.toString(rpVideoList.getEntity(), "UTF-8");
			AppPrefs.setCacheVideoList(context, categoryId, responseList);
		}catch (Exception e){

			responseList = AppPrefs.getCacheVideoList(context, categoryId);
		}

		JSONObject jsonData = null;
		try{
			jsonData = new JSONObject(responseList).optJSONObject("data");
		}
		catch(Exception e){

		}
		if(jsonData!=null){
			JSONArray jsonArray = jsonData.optJSONArray("items");
			VideoEntry videoEntry;
			String sdcard_folder = context.getString(R.string.sdcard_folder);
			String sdcard_folder_audio = context.getString(R.string.sdcard_folder_audio);
			for (int j = 0; j < jsonArray.length(); j++) {
				videoEntry = new VideoEntry(jsonArray.optJSONObject(j));
				// The file name is categoryId_id.mp4 in the audio subfolder. The path is computed
				// before the id check, so it is also computed for entries that are then skipped.
				File f = StorageUtils.getOrCreateFile(context, sdcard_folder, sdcard_folder_audio, videoEntry.getCategory_id() + "_" + videoEntry.getId() + ".mp4");
				if (f != null) {
					videoEntry.setFile_path(f.getAbsolutePath());
				}
				// Entries with a null or empty id never reach the list.
				if (videoEntry.getId() == null || videoEntry.getId().equals("")) {
					continue;
				}
				videosCanShow.add(videoEntry);
			}
		}

		return messResponse;
	}
	
	private WebserviceMess translateWord() {
		
		// The request data must be a TranslateEntry.
		TranslateEntry translateEntry = (TranslateEntry) request.getData();
		
		WebserviceMess wdResponse = new WebserviceMess();
		Mean mean = new Mean();
		String trans = "";
		String root = context.getString(R.string.root_trans);
		// Words of at most 25 characters go only to the server translator. Longer text tries
		// GoogleTranslator first and falls back to the server when the result is null or empty, so
		// a 30-character phrase reaches the server only if Google returns nothing.
		if (translateEntry.getWord().length() <= 25) {
			trans = ServerTranslator.translate(root, translateEntry.getWord(), translateEntry.getFrom(), translateEntry.getTo(), context.getString(R.string.k_m5));
		}
		else {
			trans = GoogleTranslator.translate(translateEntry.getWord(), translateEntry.getFrom(), translateEntry.getTo(), context);
			if (trans == null || trans.equals("")) {
				trans = ServerTranslator.translate(root, translateEntry.getWord(), translateEntry.getFrom(), translateEntry.getTo(), context.getString(R.string.k_m5));
			}
		}
		mean.setMeanMain(trans);
		wdResponse.setData(mean);
		return wdResponse;
	}

	protected Object processRequest(Void... params) {
		
		WebserviceMess wdResponse = new WebserviceMess();
		// An unrecognised message id returns an empty WebserviceMess.
		switch (request.getMessId()) {
			case 4:{ // video categories
				wdResponse = fetchCategories();
				break;
			}
			case 5:{ // videos of a category
				wdResponse = fetchVideos();
				break;
			}
			case 7:{ // translate word
				wdResponse = translateWord();
				break;
			}
			case 8:{ // load ads
				// The array holds url, subFolder and filename in that order; fewer than three
				// entries return the empty response.
				final String data[] = (String[]) request.getData();//data include: url, subFolder, filename
				
				if(data.length < 3){
					return wdResponse;
				}
				File f = StorageUtils.findExistingFile(context, data[1] + File.separator + "ads", data[2]);// Check for an existing file
				// When a cached file exists, it is parsed now and a refresh downloads on a
				// separate thread. This result therefore reflects the previous download, and the
				// new file is read on a later request.
				if (f != null) {
					wdResponse = loadAdsFromFile(data[1], data[2]);
					new Thread(new Runnable() {
			            @Override
			            public void run() {
			            	downloadAds(data[0], data[1], data[2]);
			            }
			        }).start();
			        return wdResponse;
				} else {
					// With no cached file, the download runs synchronously when the network is up
					// and is then parsed; offline, the parse finds no file and the response has no
					// data.
					if (CommonUtils.isNetworkAvailable(context)) {
						downloadAds(data[0], data[1], data[2]);
					}
					wdResponse = loadAdsFromFile(data[1], data[2]);
					return wdResponse;
				}
			}
			case 9:{ // download ads
				String data[] = (String[]) request.getData();//data include: url, subFolder, filename
				if(data.length < 3){
					return wdResponse;
				}
				// Only downloads; the response carries just the message id.
				wdResponse = downloadAds(data[0], data[1], data[2]);
				return wdResponse;
			}
		}

		return wdResponse;
	}

	@Override
	protected Object doInBackground(Void... params) {
		return processRequest(params);
	}

	@Override
	protected void onCancelled() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		// The Message's what field is the request's id, whatever id the response holds, and the
		// result is delivered on the handler's thread. When the task was cancelled, nothing is
		// sent and the dialog is left to the cancel listener.
		super.onPostExecute(result);
		if (!isCancelled()) {
			if (handler != null) {
				Message msg = handler.obtainMessage(request.getMessId());
				msg.obj = result;
				msg.sendToTarget();
			}
			dismissDialog();
		}
	}
	@SuppressLint("InlinedApi")
	@Override
	protected void onPreExecute() {

		// On versions above Honeycomb the dialog is wrapped in the Holo light dialog theme.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			progressDialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog));
		}
		else {
			progressDialog = new ProgressDialog(context);
		}
		if (showDialog) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.show();
			// With cancelable false, the back button cannot cancel the dialog, so the listener
			// below runs only if the dialog is cancelled from code.
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					WebserviceTask.this.cancel(true);
					dismissDialog();
				}
			});
		}
		super.onPreExecute();
	}
}
