/*
 * A photo source that starts its picker from the given fragment.
 */
package ru.pelraro.fragments.settings;

import android.support.v4.app.Fragment;

interface PhotoSourceAction {
	void launch(Fragment fragment, AttachmentCallback attachmentCallback);
}
