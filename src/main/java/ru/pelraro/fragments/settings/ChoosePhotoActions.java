/*
 * availableActions builds the entries an ActionListDialog shows, and launch runs the chosen one:
 * the camera entries start a CameraPhotoAction, GALLERY starts a GalleryPhotoAction, and FILE
 * opens the system content picker, whose result comes back to the fragment under
 * AccountAvatarAndNameFragment.FILE_REQUEST_CODE.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionListDialog;

/**
 * Where a new avatar comes from: the camera (the front one where the device has it), the in-app
 * gallery or any app that picks an image.
 */
public enum ChoosePhotoActions implements ActionListDialog.ActionItem {
	CAMERA(R.string.mapp_take_photo),
	FRONT_CAMERA(R.string.mapp_take_photo),
	GALLERY(R.string.gallery_folders_title),
	FILE(R.string.mapp_attach_select_file);

	private final int labelRes;

	ChoosePhotoActions(int labelRes) {
		this.labelRes = labelRes;
	}

	public static ChoosePhotoActions[] availableActions(boolean hasCamera, boolean hasFrontCamera) {
		List<ChoosePhotoActions> actions = new ArrayList<ChoosePhotoActions>();
		// At most one camera entry is offered, and the front camera wins; for example (true, true)
		// gives FRONT_CAMERA, GALLERY, FILE, while (false, false) gives only GALLERY, FILE.
		if (hasFrontCamera) {
			actions.add(FRONT_CAMERA);
		} else if (hasCamera) {
			actions.add(CAMERA);
		}
		actions.add(GALLERY);
		actions.add(FILE);
		return actions.toArray(new ChoosePhotoActions[actions.size()]);
	}

	public void launch(Fragment fragment, AttachmentCallback callback) {
		switch (this) {
			case CAMERA:
			case FRONT_CAMERA:
				// The flag is true only for FRONT_CAMERA, so both camera entries share one action
				// class.
				new CameraPhotoAction(this == FRONT_CAMERA).launch(fragment, callback);
				break;
			case GALLERY:
				new GalleryPhotoAction().launch(fragment, callback);
				break;
			// Reached only by FILE, since the other three constants are handled above.
			default:
				fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
						AccountAvatarAndNameFragment.FILE_REQUEST_CODE);
				break;
		}
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(labelRes);
	}

	@Override
	public String getTagValue(Context context) {
		// These entries carry no tag value.
		return null;
	}
}
