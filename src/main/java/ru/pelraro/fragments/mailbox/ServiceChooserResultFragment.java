/*
 * Handles the result of an activity started with request code 134. On RESULT_OK, it reads the
 * chosen action from the "extra_item_click_action" extra and forwards it to the hosting activity,
 * which must implement AuthCallback: SIGN_IN starts login, SIGN_UP calls onClosed, and any other
 * value is ignored.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;

import org.holoeverywhere.app.Fragment;

import ru.pelraro.mailapp.AuthCallback;
import ru.pelraro.mailapp.EmailServiceChooserActivity;

public class ServiceChooserResultFragment extends Fragment {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 134 && resultCode == Activity.RESULT_OK) {
			EmailServiceChooserActivity.SelectActions actionFromIntent = (EmailServiceChooserActivity.SelectActions) data.getSerializableExtra("extra_item_click_action");
			AuthCallback authCallback = (AuthCallback) getActivity();
			switch (actionFromIntent) {
				case SIGN_IN:
					authCallback.startMyComLogin();
					break;
				case SIGN_UP:
					authCallback.onClosed();
					break;
				default:
					break;
			}
		}
	}

}
