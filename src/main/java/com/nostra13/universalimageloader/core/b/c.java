package com.nostra13.universalimageloader.core.b;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * Shows the bitmap as a rounded-corner drawable inset by a margin. Corner radius comes from a and
 * the margin from b.
 */
public class c implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {
   protected int a;
   protected int b;

   @Override
   public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, LoadedFrom loadedFrom) {
      // Any ImageAware other than a c.b throws IllegalArgumentException, so callers must pass that
      // wrapper.
      if(!(imageAware instanceof com.nostra13.universalimageloader.core.imageaware.ImageViewAware)) {
         throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
      } else {
         imageAware.setImageDrawable(new c.a(bitmap, this.a, this.b));
      }
   }

   public static class a extends Drawable {
      /**
       * Target rect, empty until onBoundsChange runs. Drawing before bounds are set paints
       * nothing.
       */
      protected final RectF c = new RectF();
      protected final float a;
      protected final int b;
      protected final BitmapShader e;
      protected final RectF d;
      protected final Paint f;

      public a(Bitmap bitmap, int cornerRadius, int margin) {
         this.a = cornerRadius;
         this.b = margin;
         this.e = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
         // Source area is the bitmap inset by the margin on every side. For example, a 100x80
         // bitmap with margin 5 gives (5,5,95,75).
         this.d = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);
         this.f = new Paint();
         this.f.setAntiAlias(true);
         this.f.setShader(this.e);
         this.f.setFilterBitmap(true);
         this.f.setDither(true);
      }

      @Override
      public void draw(Canvas canvas) {
         canvas.drawRoundRect(this.c, this.a, this.a, this.f);
      }

      // PixelFormat.TRANSLUCENT
      @Override
      public int getOpacity() {
         // Translucent because the rounded corners leave transparent pixels.
         return -3;
      }

      @Override
      protected void onBoundsChange(Rect rect) {
         super.onBoundsChange(rect);
         this.c.set(this.b, this.b, rect.width() - this.b, rect.height() - this.b);
         Matrix matrix = new Matrix();
         // FILL scales x and y independently. A 90x70 source drawn into a 190x70 target stretches
         // only horizontally.
         matrix.setRectToRect(this.d, this.c, Matrix.ScaleToFit.FILL);
         this.e.setLocalMatrix(matrix);
      }

      @Override
      public void setAlpha(int alpha) {
         this.f.setAlpha(alpha);
      }

      @Override
      public void setColorFilter(ColorFilter filter) {
         this.f.setColorFilter(filter);
      }
   }
}
