/*
 * Shows a list of lessons in a RecyclerView, marks the playing row and the favorite rows, and
 * opens a lesson's detail screen on tap. Entries arrive through newInstance's argument bundle,
 * read in onCreate, or later through setEntries; updateView then builds the adapter once and
 * afterwards only swaps its items. The adapter keeps its own list for drawing rows, while row
 * clicks index the fragment's entries field by the position stored at bind time. A custom layout
 * manager sets a fixed smooth-scroll speed.
 */
package bibo.bbc.learn.english;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bibo.bbc.learn.english.db.FavoriteDbHelper;
import bibo.bbc.learn.english.entry.BbcLessonEntry;
import bibo.bbc.learn.english.player.MusicService;

import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LessonListSmallFragment extends Fragment {
  /**
   * Starts empty, but onCreate sets it to null when the arguments hold no entries; updateView
   * treats null like an empty list.
   */
  ArrayList<BbcLessonEntry> entries = new ArrayList<>();
  RecyclerView recyclerView;
  TextView emptyView;
  LessonAdapter adapter;
  /**
   * Text color for rows that are not playing; yellowColor marks the playing row.
   */
  int whiteColor;
  int yellowColor;
  /**
   * Yellow tint applied to the animated equalizer icon of the playing row.
   */
  ColorStateList tintList;

  /**
   * A null list leaves the "entries" key out of the bundle, so getSerializable in onCreate returns
   * null for it.
   */
  public static LessonListSmallFragment newInstance(ArrayList<BbcLessonEntry> entries) {
    LessonListSmallFragment fragment = new LessonListSmallFragment();
    Bundle args = new Bundle();
    if (entries != null) {
      args.putSerializable("entries", entries);
    }
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Uses recyclerView and emptyView, which onCreateView sets. For example, a first call with three
   * entries creates the adapter; a later call with zero entries clears the adapter's rows and
   * shows the no_vocab text.
   */
  private void updateView() {
    if (this.entries != null && this.entries.size() > 0) {
      if (adapter == null) {
        adapter = new LessonAdapter(getActivity(), this.entries);
        recyclerView.setAdapter(adapter);
      } else {
        adapter.replaceItems(this.entries);
        adapter.notifyDataSetChanged();
      }
      emptyView.setText("");
    } else {
      // Rows of an earlier list go too.
      if (adapter != null) {
        adapter.replaceItems(new ArrayList<BbcLessonEntry>());
        adapter.notifyDataSetChanged();
      }
      emptyView.setText(getString(R.string.no_vocab));
    }
  }

  /**
   * Skips the work when the fragment has no activity or it is finishing, then has FavoriteDbHelper
   * mark the entries against "lesson_tbl" and redraws all rows.
   */
  public void markFavorites() {
    if (getActivity() == null || getActivity().isFinishing()) return;
    if (adapter != null && entries != null) {
      FavoriteDbHelper favoriteDbHelper = new FavoriteDbHelper(getContext());
      favoriteDbHelper.markFavoriteLessons(entries, "lesson_tbl");
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Rebinds every row so icons and colors follow MusicService's playing position and the entries'
   * favorite flags.
   */
  public void refreshAdapter() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Runs updateView at once, so the fragment's view must already exist.
   */
  public void setEntries(ArrayList<BbcLessonEntry> entries) {
    this.entries = entries;
    updateView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Unchecked cast; the bundle holds this list only when newInstance got a non-null one.
      entries = (ArrayList<BbcLessonEntry>) getArguments().getSerializable("entries");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    whiteColor = getResources().getColor(R.color.white);
    yellowColor = getResources().getColor(R.color.yellow);

    // Same yellow as yellowColor, wrapped as a ColorStateList for DrawableCompat.setTintList.
    tintList = ColorStateList.valueOf(getActivity().getResources().getColor(R.color.yellow));

    View v = inflater.inflate(R.layout.fragment_sentence_list, container, false);
    View progressBar = v.findViewById(R.id.progressBar);
    // The layout's progress bar is hidden at once; nothing here loads in the background.
    progressBar.setVisibility(View.GONE);
    recyclerView = (RecyclerView) v.findViewById(R.id.rv);

    CustomLayoutManager ll = new CustomLayoutManager(recyclerView.getContext());
    ll.setSmoothScrollbarEnabled(true);
    recyclerView.setLayoutManager(ll);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), ll.getOrientation());
    recyclerView.addItemDecoration(dividerItemDecoration);
    emptyView = (TextView) v.findViewById(R.id.txt_nodata);
    // Shows the entries read from the arguments as soon as the view exists.
    updateView();
    return v;
  }

  public class LessonAdapter extends RecyclerView.Adapter {
    private final TypedValue itemBackground = new TypedValue();
    private List<BbcLessonEntry> items = new ArrayList<BbcLessonEntry>();

    public class LessonViewHolder extends RecyclerView.ViewHolder {
      TextView nameText;
      View rootView;
      ImageView musicIcon;
      ImageView favIcon;
      /**
       * Set on every bind; the click listener is attached once per holder, so it reads this field
       * to know which row it now shows.
       */
      int position = 0;

      public LessonViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        rootView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Ignores taps whose stored position falls outside the fragment's entries.
            if (entries == null || position < 0 || position > entries.size() - 1)
              return;

            BbcLessonEntry entry = entries.get(position);
            if (entry != null) {
              // Looks for a saved audio file named by the MD5 of the lesson name under the app's
              // audio folder; with no saved file and no network it shows an error instead of
              // opening the lesson.
              File inputFile = StorageUtils.findExistingFile(getContext(), getString(R.string.sdcard_folder) + File.separator + getString(R.string.sdcard_folder_audio), CommonUtils.md5(entry.getName()));
              if (null == inputFile && !CommonUtils.isNetworkAvailable(getContext())) {
                DialogUtils.showMessage(R.string.error_no_network, getContext());
                return;
              }
              // Passes the whole list and the tapped index to the detail screen.
              LessonDetailActivity.start(rootView.getContext(), position, entries);
            }
          }
        });
        nameText = (TextView) itemView.findViewById(R.id.txt_en);
        musicIcon = (ImageView) itemView.findViewById(R.id.img_music);
        favIcon = (ImageView) itemView.findViewById(R.id.img_fav);
      }
    }

    public LessonAdapter(Context context, List<BbcLessonEntry> items) {
      // Copies the given items, so later changes to the caller's list do not reach the adapter
      // until replaceItems.
      context.getTheme().resolveAttribute(R.attr.selectableItemBackground, itemBackground, true);
      this.items.clear();
      this.items.addAll(items);
    }

    public LessonViewHolder createHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.lesson_small_item, parent, false);
      return new LessonAdapter.LessonViewHolder(view);
    }

    public void bindHolder(final LessonViewHolder holder, int position) {
      final BbcLessonEntry entry = items.get(position);
      holder.position = position;
      holder.nameText.setText(entry.getName());
      if (entry.isFav()) {
        holder.favIcon.setImageResource(R.drawable.star_on);
      } else {
        holder.favIcon.setImageResource(R.drawable.star_off);
      }
      // A new listener is set on every bind so it captures this row's entry.
      holder.favIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          FavoriteDbHelper favoriteDbHelper = new FavoriteDbHelper(v.getContext());
          // Chooses delete or insert from the entry's favorite flag and updates the star icon to
          // match.
          if (entry.isFav()) {
            favoriteDbHelper.deleteFromTable(entry.getName(), "lesson_tbl");
            holder.favIcon.setImageResource(R.drawable.star_off);
          } else {
            holder.favIcon.setImageResource(R.drawable.star_on);
            favoriteDbHelper.insertLesson(entry, "lesson_tbl");
          }
          // Tells local listeners of "com.fav.REFRESH" that the favorites table changed.
          Intent refreshIntent = new Intent("com.fav.REFRESH");
          LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(refreshIntent);
        }
      });
      // The playing row gets a started equalizer animation tinted yellow and yellow text; every
      // other row gets the static music icon and white text.
      if (MusicService.isPlayingPosition(position)) {
        Drawable drawable = ContextCompat.getDrawable(holder.rootView.getContext(), R.drawable.ic_equalizer_white_36dp);
        DrawableCompat.setTintList(drawable, tintList);
        // The cast needs ic_equalizer_white_36dp to be an animation drawable.
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) drawable;
        mAnimationDrawable.start();
        holder.musicIcon.setImageDrawable(mAnimationDrawable);
        holder.nameText.setTextColor(yellowColor);
      } else {
        holder.musicIcon.setImageResource(R.drawable.ic_music_white);
        holder.nameText.setTextColor(whiteColor);
      }
    }

    /**
     * Clears before copying so no old rows stay; the caller must then call notifyDataSetChanged,
     * as updateView does.
     */
    public void replaceItems(ArrayList<BbcLessonEntry> replacementItems) {
      items.clear();
      items.addAll(replacementItems);
    }

    @Override
    public int getItemCount() {
      return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindHolder((LessonViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return this.createHolder(parent, viewType);
    }
  }

  /**
   * Linear layout manager whose smoothScrollToPosition moves at a speed set by screen density.
   */
  public static class CustomLayoutManager extends LinearLayoutManager {
    private Context context;

    public CustomLayoutManager(Context context) {
      super(context);
      this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
      final LinearSmoothScroller linearSmoothScroller =
              new LinearSmoothScroller(context) {
                // Milliseconds taken to scroll one inch of screen.
                final float MILLISECONDS_PER_INCH = 100f;

                // This controls the direction in which smoothScroll looks
                // for your view
                @Override
                public PointF computeScrollVectorForPosition
                (int targetPosition) {
                  return CustomLayoutManager.this
                          .computeScrollVectorForPosition(targetPosition);
                }

                //This returns the milliseconds it takes to
                //scroll one pixel.
                @Override
                protected float calculateSpeedPerPixel
                (DisplayMetrics displayMetrics) {
                  // For example, at 480 dpi this gives 100 / 480, about 0.208 ms per pixel, so a
                  // 1000-pixel scroll takes about 208 ms.
                  return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
              };

      // The target must be set before startSmoothScroll so the scroller knows where to stop.
      linearSmoothScroller.setTargetPosition(position);
      startSmoothScroll(linearSmoothScroller);
    }
  }

}
