/*
 * Reuses ReplyFragment but fills recipients straight from message: setupAccountSpinner returns its
 * To string and onAccountChanged its CC string. newInstance3 builds the fragment from the shared
 * createArguments bundle.
 */
package ru.pelraro.fragments.mailbox.newmail;

import org.holoeverywhere.app.Fragment;

import ru.pelraro.share.NewMailParameters;

public class DraftFragment extends ReplyFragment {

	@Override
	protected String setupAccountSpinner() {
		return message.getTo();
	}

	@Override
	protected String onAccountChanged() {
		return message.getCC();
	}
	
	public static ReplyFragment newInstance3(NewMailParameters params){
		return Fragment.instantiate(DraftFragment.class, createArguments(params));
	}

}
