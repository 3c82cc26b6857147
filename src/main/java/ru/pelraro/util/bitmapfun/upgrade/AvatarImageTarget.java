/*
 * Shows a loaded avatar in an ImageView that is held only weakly. A drawable that arrives after
 * the view is gone is dropped. The email and name fields only label the log lines, and a separate
 * bitmap can be stored and read back.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class AvatarImageTarget {

    /**
     * Because the reference is weak, a pending load does not keep the view alive, and get() may
     * return null on any later call.
     */
    protected final WeakReference<ImageView> viewRef;
    private Bitmap bitmap;
    public String email;
    public String name;

    protected AvatarImageTarget(String email, String name, ImageView imageView) {
        viewRef = new WeakReference<ImageView>(imageView);
        this.email = email;
        this.name = name;
    }

    public AvatarImageTarget(ImageView imageView) {
        viewRef = new WeakReference<ImageView>(imageView);
    }

    public void onBitmapLoaded(BitmapDrawable bitmap) {
        // The argument must not be null, because it is dereferenced for logging before the view is
        // checked.
        Log.d("AvatarBug", "bitmap getted for " + email + " " + name + " bitmap = " + bitmap.getBitmap());
        ImageView imageView = viewRef.get();
        if (imageView != null) {
            Log.d("AvatarBug", "bitmap setted for "+ email+" "+name + " bitmap = "+bitmap.getBitmap());
            imageView.setImageDrawable(bitmap);
        }
    }

    public void onLoadStarted() {
    }

    public ImageView getView() {
        return viewRef.get();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap b) {
        this.bitmap = b;
    }
}
