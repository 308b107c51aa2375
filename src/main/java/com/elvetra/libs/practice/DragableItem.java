package com.elvetra.libs.practice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libs.R;

/**
 * One word (or letter) chip of a DragableContainer. A tap hands it to its DragableListener. Status
 * 1 while it stands over its duplicate (a place held in the answer rows), 0 at its own place.
 */
public class DragableItem extends TextView implements View.OnClickListener {
	private static final int MOVE_DURATION = 300;

	private final int id;
	private int status = 0;
	private DragableItem duplicateItem;
	private DragableListener dragableListener;
	// window location of the item without translation
	private int offsetX = 0;
	private int offsetY = 0;
	// translation of the item at its own place, kept when it first moves away
	private float homeX = Float.NaN, homeY;

	public DragableItem(Context context, int id) {
		super(context);
		this.id = id;
		setBackground(R.color.dragable_item);
		setPadding(dp(15), dp(9), dp(15), dp(9));
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setTextColor(getResources().getColor(R.color.white));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		setOnClickListener(this);
	}

	// a chip of the colour with a gap around it; the size stays
	private void setBackground(int color) {
		int left = getPaddingLeft(), top = getPaddingTop(), right = getPaddingRight(), bottom = getPaddingBottom();
		setBackground(new InsetDrawable(new ColorDrawable(getResources().getColor(color)), dp(3)));
		setPadding(left, top, right, bottom);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public int getID() {
		return id;
	}

	public int getItemWidth() {
		return getWidth();
	}

	public int getStatus() {
		return status;
	}

	public DragableItem getDuplicateItem() {
		return duplicateItem;
	}

	public void setDuplicateItem(DragableItem duplicateItem) {
		this.duplicateItem = duplicateItem;
	}

	public void setDragableListener(DragableListener dragableListener) {
		this.dragableListener = dragableListener;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Leaves an empty slot of the item's size where the item was.
	 */
	public void makePlaceholder() {
		setBackground(R.color.dragable_placeholder);
		setTextColor(getResources().getColor(R.color.transparent));
		setOnClickListener(null);
		setClickable(false);
	}

	/**
	 * Moves the item to the window location (x, y) of target, the place held for it in row, and
	 * sends message 0 to handler once there.
	 */
	public void animateTo(int x, int y, DragableItem target, LinearLayout row, Handler handler) {
		if (Float.isNaN(homeX)) {
			homeX = getTranslationX();
			homeY = getTranslationY();
		}
		duplicateItem = target;
		status = 1;
		move(x - offsetX, y - offsetY, handler);
	}

	/**
	 * Moves the item over its duplicate again (after the answer rows were rebuilt); when the
	 * duplicate is no longer shown, back to its own place.
	 */
	public void animateToDuplicate() {
		if (duplicateItem != null && duplicateItem.isAttachedToWindow()) {
			int[] location = new int[2];
			duplicateItem.getLocationInWindow(location);
			move(location[0] - offsetX, location[1] - offsetY, null);
		} else {
			status = 0;
			move(homeX, homeY, null);
		}
	}

	private void move(float translationX, float translationY, final Handler handler) {
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), translationX),
				ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), translationY));
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		});
		set.setDuration(MOVE_DURATION).start();
	}

	@Override
	public void onClick(View v) {
		if (dragableListener != null)
			dragableListener.onItemSent(this);
	}
}
