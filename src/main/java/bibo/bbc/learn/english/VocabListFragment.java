/*
 * Shows vocabulary entries handed in as a serializable argument, marks favourites from the
 * database and lets each row's star add or remove one. Lifting a finger on an entry's text sends
 * the word under it to a dictionary. setEntries can replace the list later, and refreshView
 * switches between the list and an empty-message view. CustomLayoutManager slows down smooth
 * scrolling.
 */
package bibo.bbc.learn.english;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.VocabEntry;

import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.data.AppPrefs;
import com.elvetra.libs.translate.TranslateItemView;

import java.util.ArrayList;
import java.util.List;

public class VocabListFragment extends Fragment {

	RecyclerView recyclerView;

	/**
	 * onCreate replaces this with the argument list, and setEntries copies into whichever list is
	 * current.
	 */
	ArrayList<VocabEntry> entries = new ArrayList<VocabEntry>();
	String emptyMessage;
	TextView emptyView;
	VocabAdapter adapter;

	public static VocabListFragment newInstance(ArrayList<VocabEntry> vocabs, String emptyMsg) {
		VocabListFragment fragment = new VocabListFragment();
		Bundle args = new Bundle();
		args.putSerializable("entries", vocabs);
		args.putString("msg_nodata", emptyMsg);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Needs recyclerView and emptyView from onCreateView. Each refresh re-reads the favourite
	 * flags, so the stars match the database.
	 */
	private void refreshView() {

		if (entries.size() > 0) {
			FavoriteDbHelper dbHelper = new FavoriteDbHelper(getContext());
			dbHelper.markFavoriteVocab(entries);
			if (adapter == null) {
				adapter = new VocabAdapter(getActivity(), entries);
				recyclerView.setAdapter(adapter);
			} else {
				adapter.replaceItems(entries);
				adapter.notifyDataSetChanged();
			}
			emptyView.setText("");
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setText(emptyMessage);
			recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears before copying, so passing this fragment's own entries list would empty it.
	 */
	public void setEntries(ArrayList<VocabEntry> entries) {
		this.entries.clear();
		this.entries.addAll(entries);
		refreshView();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			entries = (ArrayList<VocabEntry>) getArguments().getSerializable("entries");
			emptyMessage = getArguments().getString("msg_nodata");
			// A missing or blank message falls back to the no_vocab string.
			if (emptyMessage == null || emptyMessage.equals("")) {
				emptyMessage = getString(R.string.no_vocab);
			}
		}
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sentence_list, container, false);
		// The entries are supplied up front, so the layout's progress bar is hidden right away.
		view.findViewById(R.id.progressBar).setVisibility(View.GONE);
		recyclerView = view.findViewById(R.id.rv);
		CustomLayoutManager mLayoutManager = new CustomLayoutManager(recyclerView.getContext());
		mLayoutManager.setSmoothScrollbarEnabled(true);
		recyclerView.setLayoutManager(mLayoutManager);
		emptyView = view.findViewById(R.id.txt_nodata);
		refreshView();

		return view;
	}

	public static class CustomLayoutManager extends LinearLayoutManager {
		private Context context;

		/**
		 * @param context Current context, used to create the smooth scroller.
		 */
		public CustomLayoutManager(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
			LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(context) {
				@Override
				protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
					// Milliseconds per pixel. At 480 dpi this is about 0.21 ms, so 1000 px take
					// about 208 ms, four times slower than LinearSmoothScroller's default of 25 /
					// densityDpi.
					return 100f / displayMetrics.densityDpi;
				}

				@Override
				public PointF computeScrollVectorForPosition(int targetPosition) {
					// The scroll direction comes from the enclosing LinearLayoutManager.
					return CustomLayoutManager.this.computeScrollVectorForPosition(targetPosition);
				}
			};
			linearSmoothScroller.setTargetPosition(position);
			startSmoothScroll(linearSmoothScroller);
		}
	}

	public class VocabAdapter extends RecyclerView.Adapter<VocabAdapter.VocabViewHolder> implements View.OnTouchListener {

		private final TypedValue typedValue = new TypedValue();
		private List<VocabEntry> items = new ArrayList<>();

		/**
		 * The adapter keeps its own copy, so replaceItems never clears the fragment's entries.
		 */
		public VocabAdapter(Context context, List<VocabEntry> items) {
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
			this.items.clear();
			this.items.addAll(items);
		}

		@Override
		public VocabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vocab_item, parent, false);
			return new VocabViewHolder(view);
		}

		public void replaceItems(ArrayList<VocabEntry> newItems) {
			this.items.clear();
			this.items.addAll(newItems);
		}

		@Override public void onBindViewHolder(VocabViewHolder holder, int position) {
			final VocabEntry entry = items.get(position);

			// Both text fields hold HTML markup, which is rendered rather than shown raw.
			holder.enView.setText(Html.fromHtml(entry.getEn()));
			holder.descView.setText(Html.fromHtml(entry.getDes()));
			// The adapter itself is the touch listener for both text views in every row.
			holder.enView.setOnTouchListener(this);
			holder.descView.setOnTouchListener(this);

			if (entry.isFav()) {
				holder.favIcon.setImageResource(R.drawable.ic_star_on);
			} else {
				holder.favIcon.setImageResource(R.drawable.ic_star_off);
			}

			holder.favIcon.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					FavoriteDbHelper dbHelper = new FavoriteDbHelper(v.getContext());
					// Updates the database, the entry's flag and the icon together, so a rebind
					// shows the same state.
					if (entry.isFav()) {
						dbHelper.deleteVocab(entry);
						entry.setFav(false);
						holder.favIcon.setImageResource(R.drawable.ic_star_off);
					} else {
						dbHelper.insertVocab(entry);
						entry.setFav(true);
						holder.favIcon.setImageResource(R.drawable.ic_star_on);
					}
				}
			});
		}

		@Override public int getItemCount() {
			return items.size();
		}

		// Looks up the word under the finger when it is lifted
		@Override public boolean onTouch(View v, MotionEvent event) {

			TextView widget = (TextView) v;

			if (event.getAction() == MotionEvent.ACTION_UP) {

				float realX = event.getX();
				float realY = event.getY();

				// Turns the touch point into a character offset in the text. The word around that
				// offset is then extracted.
				int offset = widget.getOffsetForPosition(realX, realY);
				String word = CommonUtils.extractWordFrom(widget.getText().toString(), offset, AppPrefs.isTransWord(v.getContext()));

				// The app's dictionary is tried first. TranslateItemView opens it only when that
				// returns false.
				if (word.length() >= 1) {
					if (!CommonUtils.openDictionary(word, getActivity())) {
						TranslateItemView.openDictionary(widget.getContext(), word);
					}
				}

			}
			// Returning true consumes every touch event, including the ones that aren't ACTION_UP,
			// so the TextView doesn't handle them itself.
			return true;
		}

		public class VocabViewHolder extends RecyclerView.ViewHolder {
			TextView descView, enView;
			ImageView favIcon;

			public VocabViewHolder(View itemView) {
				super(itemView);
				descView = itemView.findViewById(R.id.txt_des);
				enView = itemView.findViewById(R.id.txt_en);
				favIcon = itemView.findViewById(R.id.img_fav);
			}
		}
	}
}
