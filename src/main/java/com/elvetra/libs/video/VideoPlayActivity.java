/*
 * Plays one VideoEntry taken from the "entry" extra in a VideoView with a media controller. When
 * the entry's file is already on the device, playback starts at once. Otherwise a DownloadTask on
 * the thread-pool executor fetches url, then url_low, into a ".part" file and shows the percent
 * done in the status text. It then renames that file into place, and onPostExecute calls play.
 * onDestroy cancels any running download and stops playback.
 */
package com.elvetra.libs.video;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvetra.libs.R;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.entry.VideoEntry;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays one video, passed as "entry": the file at its file path when it is on the device, else it
 * first downloads url (url_low as the fallback) to that path, so the video list then offers to
 * delete it.
 */
public class VideoPlayActivity extends Activity {
	VideoEntry video;
	VideoView videoView;
	TextView statusText;
	DownloadTask downloadTask;

	public static void start(Activity activity, VideoEntry video) {
		Intent intent = new Intent(activity, VideoPlayActivity.class);
		// The entry goes in as a Serializable extra and is read back under the same key in
		// onCreate.
		intent.putExtra("entry", video);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_play);

		// -1 means no color extra was passed, as in the video lists.
		int colorHeader = getIntent().getIntExtra("PUT_DATA_COLOR_HEADER", -1);
		if (colorHeader == -1) colorHeader = getResources().getColor(R.color.video_header);
		findViewById(R.id.header).setBackgroundColor(colorHeader);

		video = (VideoEntry) getIntent().getSerializableExtra("entry");
		// Without an entry there is nothing to show, so the screen closes before any view uses
		// video.
		if (video == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.txtTitle)).setText(video.getName());
		findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		statusText = (TextView) findViewById(R.id.txtStatus);
		videoView = (VideoView) findViewById(R.id.videoView);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

		if (video.isFileExist()) {
			play();
		} else {
			statusText.setText(R.string.video_downloading);
			downloadTask = new DownloadTask();
			// executeOnExecutor puts the download on the shared thread pool instead of the default
			// serial queue, so it does not wait behind other AsyncTasks.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	void play() {
		statusText.setVisibility(View.GONE);
		videoView.setVideoPath(video.getFile_path());
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		// Cancelling with true interrupts the task, and the read loop also stops at its next
		// isCancelled check. The finally block then deletes the partial file, and onPostExecute is
		// not called.
		if (downloadTask != null)
			downloadTask.cancel(true);
		if (videoView != null)
			videoView.stopPlayback();
		super.onDestroy();
	}

	/**
	 * Downloads the video to its file path: into a ".part" file first, so an unfinished download
	 * never counts as the video being on the device.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// With no file path there is nowhere to save, so the task fails without making a
			// request.
			if (video.getFile_path().equals(""))
				return false;
			// url_low is tried only when url is empty or its download fails.
			return download(video.getUrl()) || download(video.getUrl_low());
		}

		private boolean download(String url) {
			if (url.equals(""))
				return false;
			File file = new File(video.getFile_path());
			File part = new File(file.getPath() + ".part");
			try {
				// Creates the target folder so that the ".part" file and the rename have somewhere
				// to go.
				file.getParentFile().mkdirs();
				HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
				if (response.getStatusLine().getStatusCode() != 200)
					return false;
				long length = response.getEntity().getContentLength();
				InputStream in = response.getEntity().getContent();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				long done = 0;
				int len;
				try {
					while ((len = in.read(buffer)) != -1) {
						if (isCancelled())
							return false;
						out.write(buffer, 0, len);
						done += len;
						// Progress is published only when the server sent a length (it is -1 when
						// unknown); for example, 4 MB done of 16 MB gives 25.
						if (length > 0)
							publishProgress((int) (done * 100 / length));
					}
				} finally {
					out.close();
					in.close();
				}
				// Success depends on the rename, so a file that could not be moved into place
				// counts as a failure.
				return part.renameTo(file);
			} catch (Exception e) {
				Logger.error("VideoPlayActivity", e.toString());
				return false;
			} finally {
				// This runs on every path: after a successful rename the ".part" file no longer
				// exists, and after a failure or a cancel the partial data is removed.
				part.delete();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			statusText.setText(getString(R.string.video_downloading) + " " + values[0] + "%");
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// Nothing is started on a screen that is already closing.
			if (isFinishing())
				return;
			if (done)
				play();
			else
				statusText.setText(R.string.video_download_failed);
		}
	}
}
