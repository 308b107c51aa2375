/*
 * Shows a loaded bitmap with rounded corners and then fades its view in. It combines the image
 * loader's rounded drawable with the fade-in displayer's animation. The constructor passes the
 * duration and three true flags to the fade-in parent. display ignores where the bitmap was loaded
 * from.
 */
package com.elvetra.libs.practice;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class RoundedFadeInDisplayer extends FadeInBitmapDisplayer {
	int cornerRadius;
	int margin;
	/**
	 * Kept here so display can hand the same duration to animate as was given to the parent.
	 */
	int durationMillis;

	public RoundedFadeInDisplayer(int cornerRadiusPixels, int marginPixels, int durationMillis) {
		super(durationMillis, true, true, true);
		this.cornerRadius = cornerRadiusPixels;
		this.margin = marginPixels;
		this.durationMillis = durationMillis;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		RoundedBitmapDisplayer.RoundedDrawable displayer = new RoundedBitmapDisplayer.RoundedDrawable(
				bitmap, cornerRadius, margin);
		imageAware.setImageDrawable(displayer);
		animate(imageAware.getWrappedView(), durationMillis);
	}
}
