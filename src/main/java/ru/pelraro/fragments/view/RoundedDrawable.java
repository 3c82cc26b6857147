/*
 * Draws a bitmap clipped to a rounded rectangle by painting a round rect with a BitmapShader. The
 * rect is the drawable's bounds shrunk by inset on every side, and the shader's local matrix
 * places the image inside it. The radius can be changed later, which triggers a redraw. Built from
 * a CountingBitmapDrawable, it passes displayed and cached marks through to it. Built from an
 * AsyncDrawable, getParams returns that drawable's worker task.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import ru.pelraro.util.bitmapfun.upgrade.CountingBitmapDrawable;
import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;
import ru.pelraro.util.bitmapfun.upgrade.ParamsProvider;
import ru.pelraro.util.bitmapfun.upgrade.ReferenceCountable;

public class RoundedDrawable extends Drawable implements ParamsProvider, ReferenceCountable {

  private static final boolean DEBUG = false;

  private float radius;
  private final Paint paint;
  private final BitmapShader shader;
  /**
   * The rect actually painted, recomputed in onBoundsChange.
   */
  private final RectF bounds = new RectF();
  /**
   * Holds the last matrix passed to applyMatrix, so getLocalMatrix can report it.
   */
  private final Matrix localMatrix = new Matrix();
  private final int inset;
  private final int intrinsicWidth;
  private final int intrinsicHeight;
  /**
   * Of sourceInfo and callback, at most one is non-null: sourceInfo comes from the AsyncDrawable
   * constructor and callback from the CountingBitmapDrawable one.
   */
  private final ImageWorker.AsyncDrawable sourceInfo;
  private final CountingBitmapDrawable callback;

  private RoundedDrawable(Bitmap bitmap, float radius, int inset
          , ImageWorker.AsyncDrawable sourceInfo, CountingBitmapDrawable callback) {
      this.radius = radius;
      Log.d("Round", "corner " + radius);
      // CLAMP extends the edge pixels outward wherever the paint reaches past the bitmap, instead
      // of tiling it.
      shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setShader(shader);
      this.inset = inset;
      // The intrinsic size is the bitmap's pixel size, so the drawable is measured like a plain
      // bitmap.
      this.intrinsicWidth = bitmap.getWidth();
      this.intrinsicHeight = bitmap.getHeight();
      this.sourceInfo = sourceInfo;
      this.callback = callback;
  }

  public RoundedDrawable(Bitmap bitmap, float radius, int inset) {
      this(bitmap, radius, inset, null, null);
  }

  public RoundedDrawable(CountingBitmapDrawable drawable, float radius, int inset) {
      // The wrapped drawable must already hold a bitmap, because the shader is built from
      // getBitmap() right away.
      this(drawable.getBitmap(), radius, inset, null, drawable);
  }

  public RoundedDrawable(ImageWorker.AsyncDrawable drawable, float radius, int inset) {
      this(drawable.getBitmap(), radius, inset, drawable, null);
  }

  @Override
  public ImageWorker.BitmapWorkerTask getParams() {
      // Returns null unless the drawable was built from an AsyncDrawable.
      return sourceInfo == null ? null : sourceInfo.getParams();
  }

  @Override
  public void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      // Example: bounds 100 x 80 with inset 2 give the rect (2, 2, 98, 78). Only width and height
      // are used, so the rect is measured from (0, 0) whatever the bounds' left and top are.
      this.bounds.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
  }

  @Override
  public void draw(Canvas canvas) {
      Log.d("Round", "draw corner" + radius + ", " + bounds + ", " + localMatrix);
      canvas.drawRoundRect(bounds, radius, radius, paint);
  }

  /**
   * The matrix is stored locally and also set on the shader, which maps bitmap pixels into drawing
   * coordinates.
   */
  public void applyMatrix(Matrix matrix) {
      localMatrix.set(matrix);
      shader.setLocalMatrix(matrix);
  }

  /**
   * Returns the held instance, not a copy.
   */
  public Matrix getLocalMatrix() {
      return localMatrix;
  }

  @Override
  public int getOpacity() {
      // Reported as translucent because the pixels outside the rounded corners are left
      // transparent.
      return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
      paint.setColorFilter(cf);
  }

  @Override
  public int getIntrinsicWidth() {
      return intrinsicWidth;
  }

  @Override
  public int getIntrinsicHeight() {
      return intrinsicHeight;
  }

  public float getRadius() {
      return radius;
  }


  public void setRadius(float radius) {
      Log.d("Round", "corner set" + radius + ", " + shader);
      this.radius = radius;
      // Triggers a redraw so the new radius takes effect.
      invalidateSelf();
  }

  @Override
  public void markDisplayed(boolean isDisplayed) {
      // Passed on only when built from a CountingBitmapDrawable; otherwise it does nothing.
      if (callback != null) {
          callback.markDisplayed(isDisplayed);
      }
  }

  @Override
  public void markCached(boolean isCached) {
      if (callback != null) {
          callback.markCached(isCached);
      }
  }
}
