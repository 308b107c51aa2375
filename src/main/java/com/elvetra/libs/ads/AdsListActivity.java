/*
 * Shows a list of advertised apps that a background web-service request returns, and opens or
 * installs the one the user taps. onCreate styles the header and status-bar strip from intent
 * extras, starts loadAds, then sets up the list view. The reply arrives in the Handler callback,
 * which hides the progress view, moves already installed apps to the end of the list and binds it
 * to the adapter. The ads field is shared between that callback and the item click listener, which
 * stays a no-op until the list has loaded.
 */
package com.elvetra.libs.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.adapter.AdAdapter;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.data.WebserviceTask;
import com.elvetra.libs.entry.AdEntry;
import com.elvetra.libs.entry.WebserviceMess;

import java.util.ArrayList;

public class AdsListActivity extends Activity {
	
	/**
	 * Null until the reply arrives, and null again if the reply carries no data. It holds the
	 * reordered list that the adapter shows and that clicks are resolved against.
	 */
	ArrayList<AdEntry> ads;
	AdAdapter adapter;
	ListView listView;
	
	public static String SHOW_HEADER_KEY = "show_header";
	
	View progressBar;
	
	/**
	 * Created while the activity is constructed, so the callback runs on that thread's looper. It
	 * reads listView, which onCreate assigns only after loadAds starts the request, so it must not
	 * run before onCreate returns.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		
		@SuppressLint({ "InlinedApi", "NewApi" })
		@Override
		public boolean handleMessage(Message msg) {
			// Skips all view work once the activity is closing, so a late reply does not touch a
			// finished screen.
			if(!isFinishing()){
				progressBar.setVisibility(View.GONE);
				// The message object must be a WebserviceMess whose data is a list of AdEntry; any
				// other payload fails these casts.
				WebserviceMess mess = (WebserviceMess)msg.obj;
				ads = (ArrayList<AdEntry>)mess.getData();
				if(ads!=null){					
					// installed apps are moved to the end of the list
					ArrayList<AdEntry> listInstalled = new ArrayList<AdEntry>();
					// Stepping i back after a removal re-checks the entry that slid into slot i.
					// With [A installed, B, C installed] the loop leaves [B] and collects [A, C],
					// so the final order is [B, A, C].
					for(int i=0;i<ads.size();i++){
						boolean installed = CommonUtils.isPackageInstalled(AdsListActivity.this, ads.get(i).getPack());
						if(installed){
							listInstalled.add(ads.get(i));
							ads.remove(i);
							i--;
						}
					}
					for(int i=0;i<listInstalled.size();i++){
						ads.add(listInstalled.get(i));
					}
					// If the list is empty, no adapter is set and the list view stays blank, with
					// no message shown.
					if (ads.size() > 0) {
						adapter = new AdAdapter(AdsListActivity.this, ads);
						listView.setAdapter(adapter);
						CommonUtils.fadeIn(listView, 0, 1, 400);
					}
				} else {
					// A null reply shows the closing dialog only when the device is offline.
					// Otherwise the screen is left with the progress view hidden and no list.
					if(!CommonUtils.isNetworkAvailable(AdsListActivity.this)){
						showNoNetworkDialog();
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run as well after this
			// callback.
			return false;
		}
	});
	
	@SuppressLint("NewApi")
	private void showNoNetworkDialog(){
		AlertDialog.Builder dialog;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			dialog = new AlertDialog.Builder(this);
		} else {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(R.string.error_no_network);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		
		dialog.show();
	}
	
	@SuppressLint("NewApi")
	protected void loadAds() {
		// Fades the progress view in up to 0.9 alpha over 2000 ms. The Handler callback hides it
		// again.
		CommonUtils.fadeIn(progressBar, 0, 0.9f, 2000);
		WebserviceMess mess = new WebserviceMess();
		mess.setMessId(8);
		
		// The string array extra is passed through unchanged as the request data. If the extra is
		// absent, the request data is null.
		mess.setData(getIntent().getStringArrayExtra("PUT_DATA_ADS"));
		WebserviceTask task = new WebserviceTask(this, handler, mess);
		// On Honeycomb and later, this runs on the thread pool so that it is not queued behind
		// other AsyncTasks on the serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ads_list);

		// -1 marks a missing extra. White as an int is also -1, so an explicit white header is
		// replaced by the default colour as well.
		int colorHeader = getIntent().getIntExtra("PUT_DATA_COLOR_HEADER", -1);
		
		int defaultAdsColor = getResources().getColor(R.color.main);
		if (colorHeader == -1) colorHeader = defaultAdsColor;
		findViewById(R.id.header).setBackgroundColor(colorHeader);
		
		TextView txtStatusBar = (TextView)findViewById(R.id.txtStatusBar);
		// The returned height sizes a spacer view that is painted in the header colour on KitKat
		// and later, where the status bar is translucent. Below KitKat the spacer is hidden.
		int statusBarHeight = CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			txtStatusBar.setHeight(statusBarHeight);
			txtStatusBar.setBackgroundColor(colorHeader);
			txtStatusBar.setVisibility(View.VISIBLE);
		} else {
			txtStatusBar.setVisibility(View.GONE);
		}

		String adsTitle = getIntent().getStringExtra("title");
		if(adsTitle!=null && !adsTitle.equals("")){
			TextView txtAdsTitle = (TextView)findViewById(R.id.txtTitle);
			txtAdsTitle.setText(adsTitle);
		}
		
		progressBar = findViewById(R.id.progressBar);
		
		findViewById(R.id.imgBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		loadAds();
		
		listView = (ListView)findViewById(R.id.listSoft);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// The header and footer add 10 px and 5 px of spacing. The header shifts every item
		// position by one, which the click listener must undo.
		TextView txtMargin = new TextView(this);
		txtMargin.setHeight(10);
		listView.addHeaderView(txtMargin);
		TextView txtMarginFooter = new TextView(this);
		txtMarginFooter.setHeight(5);
		listView.addFooterView(txtMarginFooter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				int pos = position - 1;
				// The bounds check drops both the header and the footer. With 3 ads, position 2
				// maps to ads[1], while the footer at position 4 gives pos 3 and is ignored.
				if (ads != null && pos >= 0 && pos <= ads.size() - 1) {
					boolean installed = CommonUtils.isPackageInstalled(AdsListActivity.this, ads.get(pos).getPack());
					if (!installed) {
						// For each package that is not installed, a tap adds one to a counter
						// stored in prefs under the package name, then opens the store page.
						int numClick = AppPrefs.loadInt(AdsListActivity.this, ads.get(pos).getPack());
						numClick++;
						AppPrefs.saveInt(AdsListActivity.this, ads.get(pos).getPack(), numClick);
						CommonUtils.openPlayStoreById(AdsListActivity.this, ads.get(pos).getPack());
					} else {
						CommonUtils.launchApp(AdsListActivity.this, ads.get(pos).getPack());
					}
				}
			}
		});
		
	}
	
}
