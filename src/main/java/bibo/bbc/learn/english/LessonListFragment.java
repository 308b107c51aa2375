/*
 * Shows one playlist of lessons in a RecyclerView and picks its source from the year argument:
 * "0", "1" and "2" read the favourite, recent and downloaded tables of the local database, and any
 * other year builds a remote playlist key from the decoded prefix plus id and year. loadLessons
 * does the reading on a background thread, which fills packageEntry and posts a message to
 * handler. On the main thread, the handler either shows the error panel or builds or refreshes the
 * adapter. A remote playlist is looked for first in an internal file named by the md5 of its key,
 * then fetched and cached, and then read from a bundled asset. Each row can toggle its favourite
 * star, which sends a local refresh broadcast, and can open the detail screen with the whole list.
 */
package bibo.bbc.learn.english;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.entry.BbcPackageEntry;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.ImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LessonListFragment extends Fragment {

	/**
	 * Static, so every instance shares these. onCreateView resets them, and the adapter reads them
	 * while binding rows.
	 */
	static DisplayImageOptions imageOptions;
	/**
	 * reload and onCreate base64-decode this prefix and append "id/year" to build the remote
	 * playlist key.
	 */
	public static String encodedPrefix = "aHR0cHM6Ly9hdmlkLWhlYWRpbmctNzM3LmFwcHNwb3QuY29tL19haC9hcGkvYmJjX2VuZ2xpc2gvdjEvY2F0ZWdvcnkvc29uZ3NmdWxsLw==";
	static ImageLoader imageLoader = null;
	RecyclerView recyclerView;
	View progressBar;
	View rootView;
	LessonAdapter adapter;
	BbcPackageEntry packageEntry = new BbcPackageEntry();
	/**
	 * Either "fav", "rec", "dow", or a full remote key. Its md5 also names the cache file and the
	 * bundled asset.
	 */
	String playlistKey = "";
	String lessonId = "", year = "";
	boolean destroyed = false;

	/**
	 * The Handler is built without an explicit Looper, so it runs on the thread that constructs
	 * the fragment. The worker thread posts here so that views are touched only on that thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override public boolean handleMessage(Message msg) {
			// The worker may post after the activity has finished. Returning here keeps views from
			// being touched then.
			if (getActivity() == null || getActivity().isFinishing()) return false;

			progressBar.setVisibility(View.GONE);

			// The empty-list message depends on year. For example, year "1" with no recent rows
			// shows no_recent_lesson, and a remote year that loaded nothing shows server_error.
			if (packageEntry.getData().size() == 0) {
				rootView.findViewById(R.id.frm_error).setVisibility(View.VISIBLE);
				TextView errorText = rootView.findViewById(R.id.txt_error_message);

				if (year.equals("0")) {
					errorText.setText(R.string.no_fav_lesson);
				} else if (year.equals("1")) {
					errorText.setText(R.string.no_recent_lesson);
				} else if (year.equals("2")) {
					errorText.setText(R.string.no_download_lesson);
				} else {
					errorText.setText(R.string.server_error);
				}

				// fade out recycler
				CommonUtils.fadeOut(recyclerView, 1.0f, 0.0f, 300);
				return false;
			}

			rootView.findViewById(R.id.frm_error).setVisibility(View.GONE);

			// Only what == 1 fills the list. A what == 0 that arrives with non-empty data only
			// hides the error panel.
			if (msg.what == 1) {
				// The first successful load creates the adapter, and later loads refill it in
				// place. replaceLessons clears the adapter's own list before copying, so passing
				// that same list object would leave it empty.
				if (adapter == null) {
					adapter = new LessonAdapter(getActivity(), packageEntry.getData());
					recyclerView.setAdapter(adapter);
				} else {
					adapter.replaceLessons(packageEntry.getData());
					adapter.notifyDataSetChanged();
				}
				CommonUtils.fadeInDelayed(recyclerView, 0.0f, 1.0f, 300, 300);

				// Only for year "2017", the playlist is fetched again in the background and the
				// cached file is overwritten. The next load then reads the newer copy, while this
				// one shows what was cached.
				if (year.equals("2017")) {
					// refresh playlist
					new Thread(new Runnable() {
						@Override public void run() {
							String content = CommonUtils.fetchUrl(playlistKey);

							CommonUtils.writeInternalFile(CommonUtils.md5(playlistKey), content, getContext());
						}
					}).start();
				}
			}
			return false;
		}
	});
	/**
	 * Each loadLessons call increments this counter. A worker whose captured id no longer matches
	 * drops its remote result after the network step.
	 */
	int requestCounter = 0;

	/**
	 * The id and year go into the arguments and are read back in onCreate.
	 */
	public static LessonListFragment newInstance(String id, String year) {
		LessonListFragment fragment = new LessonListFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putString("year", year);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Does nothing until onCreateView has found the views. A reload before then only stores the
	 * new keys, and onCreateView loads them later.
	 */
	private void loadLessons() {

		if (getActivity() == null || getActivity().isFinishing() || progressBar == null || recyclerView == null)
			return;

		// The progress bar stays up and the list stays hidden until the handler fades the list in
		// or shows the error.
		progressBar.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);

		new Thread(new Runnable() {

			// This id is taken when the Runnable is built on the calling thread, so it matches the
			// increment made for this request.
			int requestId = ++requestCounter;

			@Override public void run() {
				FavoriteDbHelper dbHelper = new FavoriteDbHelper(getContext());
				packageEntry = new BbcPackageEntry();

				// The three local lists return at once, skipping the cache, the network and the
				// staleness check. Recent and downloaded rows also get their star flags from the
				// favourite table.
				if (playlistKey.equals("fav")) {
					packageEntry.setData(dbHelper.getLessons("lesson_tbl"));
					handler.sendEmptyMessage(1);
					return;
				} else if (playlistKey.equals("rec")) {
					packageEntry.setData(dbHelper.getLessons("recent_tbl"));
					dbHelper.markFavoriteLessons(packageEntry.getData(), "lesson_tbl");
					handler.sendEmptyMessage(1);
					return;
				} else if (playlistKey.equals("dow")) {
					packageEntry.setData(dbHelper.getLessons("download_tbl"));
					dbHelper.markFavoriteLessons(packageEntry.getData(), "lesson_tbl");
					handler.sendEmptyMessage(1);
					return;
				}

				// trying to load cached
				String content = CommonUtils.readInternalFile(CommonUtils.md5(playlistKey), getContext());

				// read from server
				if (content == null || content.equals("")) {
					// The network is used only when the cache is missing or empty. Only a
					// non-empty response is written, so a failed fetch leaves no empty cache file.
					content = CommonUtils.fetchUrl(playlistKey);
					if (content != null && !content.equals("")) {
						CommonUtils.writeInternalFile(CommonUtils.md5(playlistKey), content, getContext());
					}
				}

				// a newer request has started meanwhile
				if (requestId != requestCounter) return;

				// check asset
				if (content == null || content.equals("")) {
					// The last fallback is the bundled asset with the same md5 name, for example
					// "lessons/" + md5(key).
					content = CommonUtils.readAssetFile("lessons" + File.separator + CommonUtils.md5(playlistKey), getContext());
				}

				if (content == null || content.equals("")) {
					// A message with an empty packageEntry makes the handler show the error panel.
					handler.sendEmptyMessage(0);
					return;
				}

				Gson gson = new Gson();
				if (content == "") {
					return;
				}
				try {
					// Parses the JSON into a new package, then flags which of its lessons are in
					// the favourite table.
					packageEntry = gson.fromJson(content, BbcPackageEntry.class);
					dbHelper.markFavoriteLessons(packageEntry.getData(), "lesson_tbl");
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					// A malformed playlist, or one that parses to null, shows the error, and its
					// cached copy goes, so the next load fetches it again.
					packageEntry = new BbcPackageEntry();
					if (getContext() != null) getContext().deleteFile(CommonUtils.md5(playlistKey));
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	public String getYear() {
		return year;
	}

	/**
	 * Re-reads the favourite flags from the database into the current list. Pass updateUI only
	 * after the first load has built the adapter.
	 */
	public void markFavorites(boolean updateUI) {
		FavoriteDbHelper favoriteDbHelper = new FavoriteDbHelper(getActivity());
		favoriteDbHelper.markFavoriteLessons(packageEntry.getData(), "lesson_tbl");
		if (updateUI) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Copies the flags from the given list instead of the database. It skips the redraw while no
	 * adapter exists yet.
	 */
	public void markFavoritesFrom(boolean updateUI, ArrayList<BbcLessonEntry> lessonEntries) {
		if (packageEntry != null) {
			FavoriteDbHelper favoriteDbHelper = new FavoriteDbHelper(getActivity());
			favoriteDbHelper.markFavoriteLessonsFrom(packageEntry.getData(), lessonEntries);
			if (!updateUI || adapter == null) {
				return;
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Null arguments are ignored. Otherwise it maps the year as onCreate does and starts a new
	 * load, whose counter increment makes any older remote load drop its result.
	 */
	public void reload(String newLessonId, String newYear) {
		if (newYear == null || newLessonId == null) return;
		lessonId = newLessonId;
		year = newYear;
		if (newYear.equals("0")) {
			playlistKey = "fav";
		} else if (newYear.equals("1")) {
			playlistKey = "rec";
		} else if (newYear.equals("2")) {
			playlistKey = "dow";
		} else {
			// For example, id "abc" and year "2016" give the decoded prefix followed by
			// "abc/2016".
			playlistKey = CommonUtils.base64Decode(encodedPrefix) + String.format("%s/%s", newLessonId, newYear);
		}
		loadLessons();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			lessonId = getArguments().getString("id");
			year = getArguments().getString("year");
			// Missing arguments become "", so the equals and compareTo calls on year never meet
			// null.
			if (lessonId == null) lessonId = "";
			if (year == null) year = "";

			// As in reload, years "0", "1" and "2" read the local lists.
			if (year.equals("0")) {
				playlistKey = "fav";
			} else if (year.equals("1")) {
				playlistKey = "rec";
			} else if (year.equals("2")) {
				playlistKey = "dow";
			} else {
				playlistKey = CommonUtils.base64Decode(encodedPrefix) + String.format("%s/%s", lessonId, year);
			}
		}
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared static loader and options are refreshed each time a view is created.
		imageLoader = ImageHelper.getImageLoader(getActivity(), true);
		imageOptions = ImageHelper.getDisplayOptions(0, 0);

		rootView = inflater.inflate(R.layout.fragment_lesson_list, container, false);

		// set up recyclerview
		recyclerView = rootView.findViewById(R.id.rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

		// loading indicator
		progressBar = rootView.findViewById(R.id.progressBar);
		// This is the first load. The views it checks for were found just above.
		loadLessons();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.LessonViewHolder> {

		private final TypedValue typedValue = new TypedValue();
		private List<BbcLessonEntry> lessons;

		public LessonAdapter(Context context, List<BbcLessonEntry> lessons) {
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
			this.lessons = lessons;
		}

		@Override
		public LessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;

			// Compares the year as a string. "2015" and "2017" use list_item_2017, while "2014"
			// and the local years "0", "1" and "2" use list_item.
			if (year.compareTo("2014") > 0) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_2017, parent, false);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
			}
			return new LessonViewHolder(view);
		}

		public void replaceLessons(ArrayList<BbcLessonEntry> newItems) {
			this.lessons.clear();
			this.lessons.addAll(newItems);
		}

		@Override public void onBindViewHolder(LessonViewHolder holder, final int position) {

			final BbcLessonEntry lesson = lessons.get(position);
			holder.titleView.setText(lesson.getName());

			// Also by string order: years after "2013" get a two-line description, and all others
			// get one line.
			if (year.compareTo("2013") > 0) {
				holder.descView.setMaxLines(2);
			} else {
				holder.descView.setMaxLines(1);
			}

			// An empty description hides its view, so the row doesn't keep a blank line.
			if (lesson.getDesc().length() == 0) {
				holder.descView.setVisibility(View.GONE);
			} else {
				holder.descView.setVisibility(View.VISIBLE);
				holder.descView.setText(lesson.getDesc());
			}

			if (lesson.isFav()) {
				holder.favIcon.setImageResource(R.drawable.star_on);
			} else {
				holder.favIcon.setImageResource(R.drawable.star_off);
			}

			// The star updates the favourite table and its icon at once, then tells listeners to
			// reload.
			holder.favIcon.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					FavoriteDbHelper dbHelper = new FavoriteDbHelper(v.getContext());
					if (lesson.isFav()) {
						dbHelper.deleteFromTable(lesson.getName(), "lesson_tbl");
						holder.favIcon.setImageResource(R.drawable.star_off);
					} else {
						holder.favIcon.setImageResource(R.drawable.star_on);
						dbHelper.insertLesson(lesson, "lesson_tbl");
					}

					// reload fav list
					Intent intent = new Intent("com.fav.REFRESH");
					intent.putExtra("year", year);
					// A local broadcast reaches only receivers registered in this app's process.
					// The year extra lets them tell which list sent it.
					LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
				}
			});

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					final Context context = v.getContext();
					Intent intent = new Intent(context, LessonDetailActivity.class);
					// Passes the whole list, the key and the row position so the detail screen can
					// start at this lesson.
					intent.putExtra("lessons", packageEntry.getData());
					intent.putExtra("playlist", playlistKey);
					intent.putExtra("pos", position);

					context.startActivity(intent);
				}
			});

			holder.thumbnail.setTag(lesson.getImage_link());
			imageLoader.displayImage(lesson.getImage_link(), holder.thumbnail, imageOptions, new ImageLoadingListener() {
				@Override public void onLoadingStarted(String imageUri, View view) {

				}

				@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}

				// If the main image fails, the backup link is tried once. That second call has no
				// listener, so a second failure isn't retried.
				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					imageLoader.displayImage(lesson.getImage_link_backup(), holder.thumbnail, imageOptions);
				}

				@Override public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}

		@Override public int getItemCount() {
			return lessons.size();
		}

		public class LessonViewHolder extends RecyclerView.ViewHolder {
			ImageView thumbnail, favIcon;
			TextView descView, titleView;
			View itemView;

			public LessonViewHolder(View itemView) {
				super(itemView);
				this.itemView = itemView;
				thumbnail = itemView.findViewById(R.id.img_lesson);
				favIcon = itemView.findViewById(R.id.img_fav);
				titleView = itemView.findViewById(R.id.txt_lesson);
				descView = itemView.findViewById(R.id.txt_lesson_des);
			}
		}
	}
}
