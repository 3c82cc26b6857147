/*
 * Dialog base class that, when attached, takes the data manager from the application object and
 * the accessor from the host activity, then hands both to subclasses through protected getters.
 */
package ru.pelraro.ctrl.dialogs;

import org.holoeverywhere.app.Activity;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

public abstract class BaseMailDialog extends BaseDialogFragment
{
	private SimpleAccessor accessor;
	private CommonDataManager dataManager;
	
	protected SimpleAccessor getAccessor()
	{
		return accessor;
	}

	protected CommonDataManager getMailboxDataManager() {
		return dataManager;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts require the application to be a MailApplication and the host to be a
		// BaseMailActivity, or a ClassCastException is thrown. The getters return null until this
		// method has run.
		dataManager = ((MailApplication) activity.getApplication()).getDataManager();
		accessor = ((BaseMailActivity) activity).getAccessor();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
