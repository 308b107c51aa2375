/*
 * Draws a circular radio control as three circles around the view centre (a ripple, a stroke ring
 * and a filled thumb) and animates them from touch input. onTouchEvent moves the integer state
 * between idle, pressed and released and stamps touchStartTime. onDraw turns the time since that
 * stamp into radii over a 200 ms window and keeps posting redraws while a pressed or released
 * phase is active. Colours come from styled attributes with resource defaults, and all sizes come
 * from dimension resources, which onMeasure also uses as the minimum size.
 */
package com.elvetra.libs.mywidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.elvetra.libs.R;

public class RadioButton extends CompoundButton {

	/**
	 * The width of the widget.
	 */
	private int width;

	/**
	 * The height of the widget.
	 */
	private int height;

	/**
	 * The border radius of the widget
	 */
	private int borderRadius;

	/**
	 * The thumb radius of the widget.
	 */
	private int thumbRadius;

	/**
	 * The ripple radius of the widget.
	 */
	private int rippleRadius;

	/**
	 * The border width of the widget.
	 */
	private int strokeWidth;

	// 1 = idle, 2 = pressed (ripple growing), 3 = released (ripple fading)
	private int state = 1;

	/**
	 * The stroke paint object.
	 */
	private Paint strokePaint;

	/**
	 * The fill paint object.
	 */
	private Paint fillPaint;

	/**
	 * The ripple paint object.
	 */
	private Paint ripplePaint;

	/**
	 * Parent-coordinate rectangle of the view, captured on ACTION_DOWN.
	 */
	private Rect bounds;

	/**
	 * Set when the pointer leaves bounds during a gesture, so that the following ACTION_UP does
	 * not toggle the checked state.
	 */
	private boolean moved;

	/**
	 * Start of the current animation phase in wall-clock milliseconds. It is restamped on down, on
	 * leaving bounds and on up.
	 */
	private long touchStartTime;

	/**
	 * Stroke and ripple colour while checked. fillPaint also uses it for the thumb in both states.
	 */
	private int checkedColor;

	private int uncheckedColor;

	public RadioButton(Context context) {
		this(context, null);
	}

	public RadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Initialize objects.
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Get attributes.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RadioButton);

		// Get colors.
		uncheckedColor = attributes.getColor(R.styleable.RadioButton_radio_color, getResources().getColor(R.color.radio_color));
		// Each colour falls back to its resource colour when the attribute is absent. The
		// TypedArray is recycled only after both reads.
		checkedColor = attributes.getColor(R.styleable.RadioButton_radio_checked_color, getResources().getColor(R.color.radio_checked_color));
		
		// Clean up.
		attributes.recycle();
		
		// Sizes are read from dimension resources, not from XML attributes, so every instance gets
		// the same values.
		width = getResources().getDimensionPixelSize(R.dimen.radio_width);
		height = getResources().getDimensionPixelSize(R.dimen.radio_height);
		borderRadius = getResources().getDimensionPixelSize(R.dimen.radio_border_radius);
		thumbRadius = getResources().getDimensionPixelSize(R.dimen.radio_thumb_radius);
		rippleRadius = getResources().getDimensionPixelSize(R.dimen.radio_ripple_radius);
		strokeWidth = getResources().getDimensionPixelSize(R.dimen.radio_stroke_width);

		fillPaint.setColor(checkedColor);
	}

	/**
	 * Measure the widget's width.
	 * 
	 * @param measureSpec The measure spec.
	 * 
	 * @return The desired width.
	 */
	private int measureWidth(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// An exact size smaller than the resource width is raised to it, so EXACTLY 30px with a
		// width of 48px gives 48. AT_MOST and UNSPECIFIED always give the resource width.
		if (mode == MeasureSpec.EXACTLY) {
			size = (size < width) ? width : size;
		} else {
			size = width;
		}

		return size;
	}

	/**
	 * Measure the widget's height.
	 * 
	 * @param measureSpec The measure spec.
	 * 
	 * @return The desired height.
	 */
	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		// Same rule as measureWidth, applied to the resource height.
		if (mode == MeasureSpec.EXACTLY) {
			size = (size < height) ? height : size;
		} else {
			size = height;
		}

		return size;
	}
	
	private int dimColor(int color){
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int alpha = Color.alpha(color);
		
		// Keeps RGB and scales alpha to a fifth, so an opaque colour (alpha 255) becomes alpha 51.
		return Color.argb(Math.round(alpha * 0.2f), r, g, b);
	}
	
	public void refresh(){
		this.drawableStateChanged();
		this.refreshDrawableState();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Outside the released phase, the thumb is full size when checked and zero otherwise. The
		// ripple is zero unless a phase below sets it.
		int drawnThumbRadius = isChecked() ? thumbRadius : 0;
		int drawnRippleRadius = 0;
		long now = System.currentTimeMillis();
		final long animDuration = 200;
		long duration = 0;
		
		switch (state) {
		case 2:
			ripplePaint.setAlpha(255);
			// While pressed, the ripple grows linearly and then holds: at 100 ms it is half of
			// rippleRadius, and from 200 ms on it is full. postInvalidate keeps frames coming as
			// long as the state stays pressed.
			duration = now - touchStartTime;
			duration = duration < animDuration ? duration : animDuration;
			drawnRippleRadius = (int) (rippleRadius * duration / animDuration);
			postInvalidate();
			break;
		case 3:
			// After release, the ripple shrinks from full to zero over 200 ms. The thumb grows to
			// full if the toggle made it checked, or shrinks to zero if it made it unchecked. At
			// 50 ms the ripple is three quarters of its radius and a checked thumb is a quarter.
			duration = now - touchStartTime;
			if(duration < animDuration){
				int alpha = Math.round((animDuration - duration) * 255/animDuration); 
				ripplePaint.setAlpha(alpha);
				drawnRippleRadius = Math.round(rippleRadius * (animDuration - duration)/animDuration);
				drawnThumbRadius = isChecked() ? Math.round(thumbRadius * duration/animDuration) : Math.round(thumbRadius * (animDuration - duration)/animDuration);
			} 
			else {
				// Once the window has passed, the state returns to idle, and the postInvalidate
				// below draws one more frame.
				state = 1;
				ripplePaint.setAlpha(0);
			}
			
			postInvalidate();
			break;
		}
		
		// Paint colours are chosen from the checked state on every frame, so toggling needs no
		// other paint update.
		if(isChecked()){
			ripplePaint.setColor(dimColor(checkedColor));
			strokePaint.setColor(checkedColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
		} else {
			ripplePaint.setColor(dimColor(uncheckedColor));
			strokePaint.setColor(uncheckedColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
		}
		
		// The ripple is drawn first, under the ring, and the thumb is drawn last, on top.
		canvas.drawCircle(getWidth()/2, getHeight()/2, drawnRippleRadius, ripplePaint);
		canvas.drawCircle(getWidth()/2, getHeight()/2, borderRadius, strokePaint);
		canvas.drawCircle(getWidth()/2, getHeight()/2, drawnThumbRadius, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both computed sizes are passed on as EXACTLY, so the superclass measures to exactly
		// these values.
		super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measureHeight(heightMeasureSpec), MeasureSpec.EXACTLY));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Returning true consumes every event, so this view receives the rest of a gesture after
		// ACTION_DOWN.
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			moved = false;
			state = 2;
			
			bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
			touchStartTime = System.currentTimeMillis();
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Touch coordinates are view-local, so adding getLeft and getTop puts them in the same
			// parent coordinates as bounds. Leaving the area drops back to idle.
			if(!bounds.contains((int)event.getX() + getLeft(), (int) event.getY() + getTop())){
				moved = true;
				state = 1;
				touchStartTime = System.currentTimeMillis();
				invalidate();
				
			} 
			break;
			
		case MotionEvent.ACTION_UP:
			// If the pointer left during the gesture, nothing changes. Otherwise the checked state
			// flips and the release animation starts from now.
			if(!moved){
				state = 3;
				this.setChecked(!isChecked());
				touchStartTime = System.currentTimeMillis();
				invalidate();
			}
			
			break;
			
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture returns to idle without toggling.
			state = 1;
			invalidate();
			break;
		}
		return true;
	}
}
