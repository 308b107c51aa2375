/*
 * Shows a modal popup for a single ad passed in as a serialized intent extra: its icon, name and
 * description. The back key and touches outside the window are both ignored, so only the two
 * buttons close it. Close returns RESULT_CANCELED. The show button opens the app's store page and
 * returns RESULT_FIRST_USER.
 */
package com.elvetra.libs.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvetra.libs.R;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.ImageHelper;
import com.elvetra.libs.entry.AdEntry;

public class PopupAdsActivity extends Activity {
	
	public static String AD_ITEM_KEY = "item_show_ad";
	AdEntry adEntry = new AdEntry();

	/**
	 * Left empty so the back key does not close the popup.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_popup_ads);

		setFinishOnTouchOutside(false);

		ImageView logo = (ImageView)findViewById(R.id.imagelogo);
		TextView txtNameApp = (TextView)findViewById(R.id.appName);
		TextView txtDesApp = (TextView)findViewById(R.id.desApp);
		
		adEntry = (AdEntry)getIntent().getSerializableExtra(AD_ITEM_KEY);
		// Without the extra, no button gets a listener, and the popup has no way to close.
		if(adEntry!=null){
			// The icon is loaded only when its path has more than one character. The path is
			// appended to a fixed base URL.
			if(adEntry.getIcon().length()>1){
				ImageLoader imageLoader = ImageHelper.getImageLoader(this, true);
				if(imageLoader!=null){
					imageLoader.displayImage("http://download.example" + adEntry.getIcon(), logo);
				}
			}

			txtNameApp.setText(adEntry.getAppname());
			txtDesApp.setText(adEntry.getDes());
			
			findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			findViewById(R.id.btnShowAd).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(RESULT_FIRST_USER);
					CommonUtils.openPlayStoreById(PopupAdsActivity.this, adEntry.getPack());
					finish();
				}
			});
		}
		
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
}
