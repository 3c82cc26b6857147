/*
 * Bound service that creates one Authenticator in onCreate and returns that authenticator's binder
 * from each onBind, so the account framework reaches the authenticator only through this service.
 */
package ru.pelraro.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticationService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		Log.v("AuthenticationService", "Authentication Service started.");
		authenticator = new Authenticator(this);
	}

	@Override
	public void onDestroy() {
		Log.v("AuthenticationService", "Authentication Service stopped.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("AuthenticationService", "getBinder()...  returning the AccountAuthenticator binder for intent "
				+ intent);
		return authenticator.getIBinder();
	}
}
