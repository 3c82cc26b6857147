/*
 * Full-screen edit mode tutorial that picks a layout with or without snippets from the settings,
 * reports each resume to the application's lifecycle handler, and closes on the first touch the
 * activity receives.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.view.MotionEvent;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.AnalyticActivity;

public class EditModeTutorial extends AnalyticActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The snippets setting is read once here, so a change while the tutorial is open does not
		// swap the layout.
		if (BaseSettingsActivity.isSnippetsEnabled(getApplicationContext())) {
			setContentView(R.layout.tutorial_edit_mode_with_snippets);
		} else {
			setContentView(R.layout.tutorial_edit_mode);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final MailApplication application = (MailApplication) getApplication();
		application.getLifecycleHandler().activityResumed(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the activity receives finishes it; the event is still passed on to the
		// superclass.
		finish();
		return super.onTouchEvent(event);
	}
}
