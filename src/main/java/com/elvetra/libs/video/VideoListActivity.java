/*
 * Lists the videos of one category and opens VideoPlayActivity for the tapped video. onCreate
 * reads a VideoCategoryEntry from the "entry" extra, shows its name as the title, and starts a
 * WebserviceTask for request 5 with the category id. The reply comes back through the handler,
 * which fills the list, or shows a dialog that closes the screen when the list is empty and the
 * device is offline. The handler writes the videos field and the item click listener reads it.
 */
package com.elvetra.libs.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libs.R;
import com.elvetra.libs.adapter.VideoAdapter;
import com.elvetra.libs.common.AdHelper;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.WebserviceTask;
import com.elvetra.libs.entry.VideoCategoryEntry;
import com.elvetra.libs.entry.VideoEntry;
import com.elvetra.libs.entry.WebserviceMess;

import java.util.ArrayList;

public class VideoListActivity extends Activity {
	public static String showHeaderExtra = "show_header";

	Handler handler;

	// UI and values
	ListView listView;
	ArrayList<VideoEntry> videos;
	VideoCategoryEntry category;
	VideoAdapter adapter;
	View progressBar;

	public VideoListActivity() {
		super();
		// The handler is created with the activity on the main thread, so replies from the task
		// are handled where views may be changed.
		handler = new Handler(new Handler.Callback() {
			@SuppressLint({ "InlinedApi", "NewApi" })
			@Override
			public boolean handleMessage(Message msg) {
				// A reply that arrives after the screen started closing is dropped, apart from the
				// message read.
				if (!isFinishing()) {
					progressBar.setVisibility(View.GONE);
					WebserviceMess wmess = (WebserviceMess) msg.obj;				
					// The unchecked cast assumes the task returns an ArrayList of videos for
					// request 5. An empty reply while online leaves a blank list with no dialog.
					videos = (ArrayList<VideoEntry>) wmess.getData();				

					if (videos!= null && videos.size() > 0) {
						adapter = new VideoAdapter(
								VideoListActivity.this, videos);
						listView.setAdapter(adapter);
						CommonUtils.fadeIn(listView, 0f, 1f, 400);
					}
					else if (!CommonUtils
							.isNetworkAvailable(VideoListActivity.this)) {
						showErrorDialog();
					}
				}

				return false;
			}
		});
	}

	@SuppressLint("NewApi")
	private void showErrorDialog() {
		android.app.AlertDialog.Builder builder = null;

		// Older devices lack the themed Builder constructor and fall back to the default dialog
		// look.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this);
		}
		else {
			builder = new AlertDialog.Builder(this,
					android.app.AlertDialog.THEME_HOLO_LIGHT);
		}
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.error_no_network);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Dismissing also ends the activity, since the screen has no content to
						// offer offline.
						finish();
					}
				});

		builder.show();
	}

	@SuppressLint("NewApi")
	protected void loadVideos() {
		WebserviceMess mess = new WebserviceMess();
		// request id for the videos of one category
		mess.setMessId(5);
		// The category id is the request payload, so category must be non-null here; onCreate
		// returns before this call when the extra is missing.
		mess.setData(category.getId());
		WebserviceTask task = new WebserviceTask(this, handler, mess);
		// The pool executor keeps this request from waiting behind other AsyncTasks, which run one
		// at a time under execute() from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else task.execute();
	}

	@Override
	public void finish() {
		// Every close through finish(), including the back arrow and the error dialog, plays the
		// zoom transition.
		super.finish();
		this.overridePendingTransition(R.anim.zoom_in,
				R.anim.zoom_out);
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.zoom_in,
				R.anim.zoom_out);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_list);

		// An absent extra reads as -1 and is replaced by the default header color, so white (-1)
		// cannot be passed through.
		int colorHeader = getIntent().getIntExtra("PUT_DATA_COLOR_HEADER", -1);
		if(colorHeader == -1) colorHeader = getResources().getColor(R.color.video_header);
		findViewById(R.id.header).setBackgroundColor(colorHeader);

		category = (VideoCategoryEntry) getIntent().getSerializableExtra(
				"entry");
		// Returning right away keeps the title setup and loadVideos from dereferencing a null
		// category.
		if (category == null) {
			finish();
			return;
		}

		TextView statusBar = ((TextView) findViewById(R.id.txtStatusBar));
		// On KitKat and above the returned height sizes a strip colored like the header; below
		// that the strip is hidden.
		int heightStatusBar = CommonUtils
				.applyTranslucentStatusBar(R.color.background_status_bar, this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			statusBar.setHeight(heightStatusBar);		
			statusBar.setBackgroundColor(colorHeader);
			statusBar.setVisibility(View.VISIBLE);
		}
		else
			statusBar.setVisibility(View.GONE);

		TextView txtTitle = ((TextView) findViewById(R.id.txtTitle));

		txtTitle.setText(category.getName());

		progressBar = findViewById(R.id.progressBar);

		findViewById(R.id.imgBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// The request starts before listView is assigned. This works because the handler runs on
		// the main thread and so only after onCreate has finished.
		loadVideos();

		listView = (ListView) findViewById(R.id.listview);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,
					long id) {
				// Taps made before the videos arrive, or with an index outside the list, are
				// ignored.
				if (videos == null || index < 0 || index > videos.size() - 1)
					return;			
				Intent intent = new Intent(VideoListActivity.this,
						VideoPlayActivity.class);
				// The player screen gets the default header color, not the one this screen may
				// have received.
				intent.putExtra("PUT_DATA_COLOR_HEADER", getResources().getColor(R.color.video_header));
				// The chosen VideoEntry is handed to VideoPlayActivity under the "entry" extra.
				intent.putExtra("entry", videos.get(index));
				startActivity(intent);
			}
		});
		ViewGroup lnAdmob = (ViewGroup) findViewById(R.id.lnAdmob);
		AdHelper.loadAd(this, lnAdmob);
	}

	@Override
	protected void onResume() {
		// Redraws the rows when the user comes back from the player; the adapter stays null until
		// the first non-empty reply.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		super.onResume();
	}
}
