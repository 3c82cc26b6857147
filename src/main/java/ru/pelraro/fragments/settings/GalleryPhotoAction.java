/*
 * Opens the app's media browser so the user can pick an image. The gallery options go in the
 * intent as an extra, and the chosen files come back to the fragment under GALLERY_REQUEST_CODE.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.components.phonegallerrybrowser.BaseGridFragment;
import ru.pelraro.mediabrowser.MediaBrowserActivity;

class GalleryPhotoAction implements PhotoSourceAction {

	@Override
	public void launch(Fragment fragment, AttachmentCallback callback) {
		BaseGridFragment.GalleryParams params = new BaseGridFragment.GalleryParams(false, true, false);
		Intent intent = new Intent(fragment.getActivity(), MediaBrowserActivity.class);
		intent.putExtra("GALLERY_SHOW_EXTRA_PARAMS", params);
		fragment.startActivityForResult(intent, AccountAvatarAndNameFragment.GALLERY_REQUEST_CODE);
	}

}
