/*
 * Logs a single verbose line when executed and does nothing else.
 */
package ru.pelraro.mailbox.cmd;

import android.util.Log;

public class MockCommand extends Command {

	@Override
	protected void onExecute() {
		Log.v("MockCommand", "onExecute");
	}
	
}
