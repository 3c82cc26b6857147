/*
 * Starts the system camera to take a photo into a new file in the public Pictures directory. The
 * file's path is reported to the callback before the camera launches, and the result returns to
 * the fragment with CAMERA_REQUEST_CODE. If no camera app resolves the intent, or the file cannot
 * be made, nothing starts and no callback runs.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.pelraro.mailbox.attachments.AttachmentFiles;

class CameraPhotoAction implements PhotoSourceAction {

	/**
	 * When true, the capture intent carries an extra that asks for the front-facing camera.
	 */
	private final boolean allowFrontCamera;

	public CameraPhotoAction(boolean allowFrontCamera) {
		this.allowFrontCamera = allowFrontCamera;
	}

	@Override
	public void launch(Fragment fragment, AttachmentCallback callback) {
		launchCamera(fragment, callback);
	}


	private void launchCamera(Fragment fragment, AttachmentCallback attachmentCallback) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (allowFrontCamera) {
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		}
		// Ensure that there's a camera activity to handle the intent
		if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile(fragment.getActivity());
			} catch (IOException ioe) {
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The path is handed over first because the fragment uploads from this path once
				// the camera result arrives.
				attachmentCallback.onCameraFileCreated(photoFile.getAbsolutePath());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				fragment.startActivityForResult(intent, AccountAvatarAndNameFragment.CAMERA_REQUEST_CODE);
			}
		}
	}

	/**
	 * Returns null when storage is not available and throws IOException if the file cannot be
	 * made. createTempFile adds a unique part between the timestamped prefix and the .jpg suffix,
	 * so quick repeated shots do not collide.
	 */
	private File createImageFile(Context context) throws IOException {
		File image = null;
		if (AttachmentFiles.isStorageAvailable(context)) {
			// Create an image file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
		}
		return image;
	}
}
