/*
 * Lays out word items in rows that wrap by measured width, and copies them into a separate overlay
 * layout. showShuffledText shuffles a sentence's words and places them one at a time. Each item is
 * added invisible, and its global-layout callback, once the item has a width, keeps it in the
 * current row or moves it to a new one, then places the next word. After the last word,
 * moveToRealLayout puts a copy of every placed item into the overlay. placeItem and replay use the
 * same row logic for items linked to a source item through duplicate references, and all paths
 * share offsetX, currentRow and items.
 */
package com.elvetra.libs.practice;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvetra.libs.R;
import com.elvetra.libs.common.ObjectSerializer;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class DragableContainer extends LinearLayout {

	private final Context context;
	/**
	 * Every row created by addRow, in creation order.
	 */
	private ArrayList<LinearLayout> rows;
	/**
	 * Placed items in placement order. After moveToRealLayout it holds the overlay copies instead.
	 */
	private ArrayList<DragableItem> items;
	/**
	 * Current row for adding words
	 */
	private LinearLayout currentRow;
	/**
	 * Running right edge of the items in currentRow, in pixels. addRow sets it to zero.
	 */
	float offsetX = 0;

	/**
	 * Overlay that receives the copies from moveToRealLayout. It must be set with setRealLayout
	 * before that runs.
	 */
	private RelativeLayout realLayout;
	private ArrayList<DragableItem> replayItems;

	/**
	 * True from replay until placeFrom runs past the last index.
	 */
	private boolean replaying = false;
	private Handler handler;

	public DragableContainer(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public DragableContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public DragableContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public DragableContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		init();
	}

	/**
	 * Provide a list of integers which present index of words in a sentence.
	 * They have been shuffled.
	 */
	private static List<Integer> shuffledIndices(int size) {
		// Repeatedly picks a random position among the remaining indices and removes it, giving a
		// random permutation of 0 to size-1. For example, size 3 may give [2, 0, 1], and size 0
		// gives an empty list.
		List<Integer> results = new ArrayList<Integer>();
		List<Integer> indices = new ArrayList<Integer>();
		int k = 0;
		for (int i = 0; i < size; i++) {
			indices.add(i);
		}

		while (indices.size() > 0) {
			k = (int) (Math.random() * indices.size());
			results.add(indices.get(k));
			indices.remove(k);
		}

		return results;
	}

	private void init() {
		reset();
	}

	public void reset() {
		// New lists are made instead of clearing the old ones, so a list already held in
		// replayItems keeps its contents. offsetX is reset later by addRow, because currentRow is
		// now null.
		this.removeAllViews();
		items = new ArrayList<DragableItem>();
		rows = new ArrayList<LinearLayout>();
		currentRow = null;
	}

	/**
	 * Place the replay items that are still free, starting at the given index
	 */
	public void placeFrom(final int index) {
		if (currentRow == null) {
			addRow(false);
		}

		// Past the end, the replay is finished: the handler gets an empty message with what 0, and
		// replaying is cleared.
		if(index >= replayItems.size()){
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
			replaying = false;
		} else {
			final DragableItem source = replayItems.get(index);
			// Only sources whose duplicate has status 1 are placed again. Others are skipped by
			// recursing to the next index.
			if (source.getDuplicateItem ().getStatus() != 1) {
				placeFrom(index + 1);
				
			} else {
				final DragableItem item = new DragableItem(context, -1);
				item.setText(source.getText());
				item.setVisibility(View.INVISIBLE);
				item.getViewTreeObserver ().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// The listener removes itself so that it runs once per item. If reset
						// cleared currentRow before the layout pass, the callback does nothing.
						if (currentRow != null) {
							ViewTreeObserver obs = item.getViewTreeObserver();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								obs.removeOnGlobalLayoutListener(this);

							} else {
								obs.removeGlobalOnLayoutListener(this);
							}

							offsetX += item.getItemWidth();
							// Same wrap rule as placeWords. In a 300 px row holding items of 120
							// and 100 px, a third item of 110 px brings offsetX to 330, so that
							// item is removed and the same index is retried in a new row.
							if (offsetX >= currentRow.getWidth() && currentRow.getChildCount() > 1) {
								// item does not fit in the current row, add new row 
								offsetX = 0;

								currentRow.removeView(item);

								addRow(false);

								placeFrom(index);
							} else {
								// item has got correct position
								items.add(item);
								
								// The link runs both ways: the new item and the source's duplicate
								// point at each other.
								item.setDuplicateItem(source.getDuplicateItem());
								source.getDuplicateItem().setDuplicateItem(item);
								
								placeFrom(index + 1);

							}
						}
					}
				});

				currentRow.addView(item);
			}
		}
	}

	/**
	 * Place a list of words
	 */
	public void placeWords(final int index, final List<Integer> shuffled, final List<String> words) {
		if (currentRow == null) {
			addRow(true);
		}

		// The ID is the position in shuffled order, while the text is the word at the shuffled
		// index.
		final DragableItem item = new DragableItem(context, index);
		item.setText(words.get(shuffled.get(index)));
		item.setVisibility(View.INVISIBLE);
		item.getViewTreeObserver ().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (currentRow != null) {
					ViewTreeObserver obs = item.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);

					} else {
						obs.removeGlobalOnLayoutListener(this);
					}

					offsetX += item.getItemWidth();
					// offsetX is the right edge of this item within the row; reaching the row
					// width counts as overflow, and the same word is retried as a new item in a
					// fresh row. A row's first item stays, even when it is wider than the row.
					if (offsetX >= currentRow.getWidth() && currentRow.getChildCount() > 1) {
						// item does not fit in the current row, add new row 
						offsetX = 0;

						currentRow.removeView(item);

						addRow(true);

						placeWords(index, shuffled, words);
					} else {
						// item has got correct position
						items.add(item);
						// The last word ends the chain by copying all placed items into the
						// overlay.
						if (index == words.size() - 1) {
							moveToRealLayout(item);
						} else {
							placeWords(index + 1, shuffled, words);
						}

					}
				}
			}
		});

		currentRow.addView(item);
	}

	public void moveToRealLayout(final DragableItem target) {
		// items is swapped for a fresh list that collects the copies, while the originals stay in
		// their rows.
		ArrayList<DragableItem> itemsTemp = items;
		items = new ArrayList<DragableItem>();
		for (final DragableItem original : itemsTemp) {
			final int[] location = new int[2];
			// Window position of the original, read before its copy is laid out.
			original.getLocationInWindow(location);
			final DragableItem copy = new DragableItem(context, original.getID());
			copy.setText(original.getText());
			copy.setDragableListener(dragableListener);
			copy.getViewTreeObserver ().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					ViewTreeObserver obs = target.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);

					} else {
						obs.removeGlobalOnLayoutListener(this);
					}

					//get location
					final int[] location2 = new int[2];
					copy.getLocationInWindow(location2);

					AnimatorSet set = new AnimatorSet();
					// A zero-duration translation by the difference between the two window
					// positions places the copy exactly over its original. For example, an
					// original at x 40 and a copy laid out at x 10 give translationX 30.
					ObjectAnimator a1 = ObjectAnimator.ofFloat(copy, "translationX", 0, location[0] - location2[0]);
					ObjectAnimator a2 = ObjectAnimator.ofFloat(copy, "translationY", 0, location[1] - location2[1]);
					set.playTogether(a1, a2);
					set.setDuration(0).start();


					AnimatorSet set2 = new AnimatorSet();
					ObjectAnimator a3 = ObjectAnimator.ofFloat(copy, View.ALPHA, 0, 1);
					set2.playTogether(a3);
					// setOffset receives the copy's laid-out window position, not the translated
					// one.
					copy.setOffset(location2[0], location2[1]);
					set2.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// When the 400 ms fade-in of the copy ends, the original is shown and
							// turned into a placeholder.
							original.setVisibility(View.VISIBLE);
							original.makePlaceholder();
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
					set2.setDuration(400).start();
				}
			});

			realLayout.addView(copy);
			items.add(copy);

		}	
	}

	public void replay(DragableItem item, Handler handler){
		this.handler = handler;
		// The given item is dropped, the remaining list becomes replayItems, and the container is
		// cleared and rebuilt from index 0.
		items.remove(item);
		replayItems = items;
		replaying = true;
		init();
		placeFrom(0);
	}

	/**
	 * Places a copy of source's text, with ID -1, in a left-aligned row, wrapping as placeWords
	 * does. Once the copy fits, source is animated to its window position, the copy points at
	 * source as its duplicate, and notifyHandler receives message 0.
	 */
	public void placeItem(final DragableItem source, final Handler notifyHandler, final Handler animateHandler) {
		if (currentRow == null) {
			addRow(false);
		}

		final DragableItem item = new DragableItem(context, -1);
		item.setText(source.getText());
		item.setVisibility(View.INVISIBLE);
		currentRow.addView(item);

		item.getViewTreeObserver ().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (currentRow != null) {
					ViewTreeObserver obs = item.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);

					} else {
						obs.removeGlobalOnLayoutListener(this);
					}

					// get drop location
					int[] location = new int[2];
					// The location is read before the wrap check and is used only when the item
					// stays in this row.
					item.getLocationInWindow(location);

					offsetX += item.getItemWidth();
					if (offsetX >= currentRow.getWidth() && currentRow.getChildCount() > 1) {
						// item does not fit in the current row, add new row 
						offsetX = 0;

						currentRow.removeView(item);

						addRow(false);

						placeItem(source, notifyHandler, animateHandler);
					} else {
						// item has got correct position
						items.add(item);

						source.animateTo(location[0], location[1], item, currentRow, animateHandler);

						// link the placed item to its source
						item.setDuplicateItem(source);

						// notify that the item was placed
						notifyHandler.sendEmptyMessage(0);
					}
				}
			}
		});
	}

	/**
	 * Show shuffled text
	 * @param text unshuffled text
	 */
	public void showShuffledText(String text) {
		// Runs of whitespace collapse to one space before splitting.
		List<String> words = ObjectSerializer.split(text.replaceAll("\\s+", " "));

		List<Integer> indices = shuffledIndices(words.size());

		// Place shuffled word
		placeWords(0, indices, words);
	}

	public void addRow(boolean center) {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.margin_line_listening_test), 0, 0);

		currentRow = new LinearLayout(context);
		currentRow.setLayoutParams(params);
		currentRow.setOrientation(HORIZONTAL);
		// Lets children draw outside the row, so translated or animated items stay visible past
		// its edges.
		currentRow.setClipChildren(false);
		rows.add(currentRow);
		addView(currentRow);

		offsetX = 0;

		// Only placeWords asks for centred rows, so shuffled words are centred while placed and
		// replayed items start at the left.
		if (center) {
			currentRow.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Join all words, separated by white space when the original sentence contains any
	 */
	public String joinTexts(String originalSentence) {
		String ret = "";
		if (items == null || items.size() == 0 || originalSentence == null) {
			return ret;
		}

		// A space goes between items only if the original sentence contains one. For example,
		// items "b" and "a" with the sentence "a b" give "b a". Null input or no items gives an
		// empty string.
		for (DragableItem item : items) {
			if (originalSentence.contains(" ")) {
				ret += " " + item.getText();
			} else {
				ret += item.getText();
			}
		}

		return ret.trim();
	}

	/**
	 * Get list of duplicates of the original items up to and including the provide 'last' item
	 * @return the list
	 */
	public ArrayList<DragableItem> duplicatesUpTo(DragableItem last){
		ArrayList<DragableItem> ret = new ArrayList<DragableItem>();

		// Walks from the newest item backwards, collecting duplicates newest first and stopping
		// after the one equal to last. If none matches, all duplicates are returned.
		for (int i = items.size() - 1; i >= 0; i--) {
			ret.add(items.get(i).getDuplicateItem());

			if (items.get(i).getDuplicateItem().equals(last)) {
				break;
			}
		}

		return ret;
	}

	public void clearViews(){
		// Only the child views are removed. items, rows and currentRow keep their references.
		if(this.getChildCount() > 0){
			this.removeAllViews();
		}
	}

	public void sendLast(){
		// During a replay, the list from before the replay is used. The last item's duplicate goes
		// to the listener, which must be set. An empty list sends nothing.
		ArrayList<DragableItem> tempList = replaying ? replayItems : items;
		int lastIndex = tempList.size() - 1;
		if(lastIndex >= 0){
			DragableItem last = tempList.get(lastIndex);
			dragableListener.onItemSent(last.getDuplicateItem());
		}
	}

	public void restoreItems(){
		for (DragableItem item : items) {
			// Only items with status 1 are animated back to their duplicates.
			if (item.getStatus() == 1) {
				item.animateToDuplicate();
			}
		}
	}

	public RelativeLayout getRealLayout(){
		return realLayout;
	}
	/**
	 * Receives onItemSent from sendLast and is handed to each overlay copy.
	 */
	private DragableListener dragableListener;

	public void setDragableListener (DragableListener l) {
		this.dragableListener = l;
	}

	public void setRealLayout(RelativeLayout rl){
		realLayout = rl;
	}
}
