/*
 * Shows a loaded attachment thumbnail by putting the bitmap into the framed image view, clearing
 * the placeholder icon and giving the name label a background. The three views are held weakly, so
 * a load that finishes after its views were collected does nothing.
 */
package ru.pelraro.mailbox.attachments;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.Log;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageTarget;

@Log.LogConfig(level = Log.Level.D, tag="ThumbnailLoadedListener")
public class AttachmentThumbnailListener extends AvatarImageTarget {

	private static final Log LOG = Log.forClass(AttachmentThumbnailListener.class);

	/**
	 * Weak references let the views be collected while a load is still pending, so each one is
	 * checked again in onBitmapLoaded.
	 */
	private final WeakReference<TextView> textViewRef;
	private final WeakReference<FramedImageView> frameViewRef;
	private final WeakReference<ImageView> imageViewRef;

	public AttachmentThumbnailListener(FramedImageView frameImageView,
			ImageView iconImageView, TextView nameTextView) {
		super(frameImageView);
		textViewRef = new WeakReference<TextView>(nameTextView);
		frameViewRef = new WeakReference<FramedImageView>(frameImageView);
		imageViewRef = new WeakReference<ImageView>(iconImageView);
	}

	@Override
	public void onBitmapLoaded(BitmapDrawable drawable) {
		FramedImageView frameImageView = frameViewRef.get();
		TextView nameTextView = textViewRef.get();
		ImageView iconImageView = imageViewRef.get();
		// All three views must still exist; if any was collected, the whole update is skipped
		// rather than half-applied.
		if (frameImageView == null || nameTextView == null
				|| iconImageView == null) {
			return;
		}
		frameImageView.setImageDrawable(drawable);
		frameImageView.setBackgroundResource(0);
		iconImageView.setImageDrawable(null);
		nameTextView.setBackgroundResource(R.color.attach_name_background);
		frameImageView.setFramed(true);
	}

}
