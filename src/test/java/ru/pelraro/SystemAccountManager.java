/*
 * Replaces Robolectric's AccountManager shadow so that token, add-account and credential requests
 * reach the app's own authenticator. A cached token is answered at once; otherwise call binds
 * AuthenticationService through bind, creates a Future and gives the authenticator a response
 * stub. When the authenticator answers with an intent and there is a caller activity, the intent
 * is started and the screen it opens later answers the same response; any other answer, or an
 * error, completes the Future and posts the callback.
 */
package ru.pelraro;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import ru.pelraro.auth.AuthenticationService;

/**
 * AccountManager as the system runs it (Robolectric's never calls an app's authenticator): a token not cached, a new
 * account and new credentials are asked of the app's authenticator bound through AuthenticationService; an intent it
 * answers with is started from the caller's activity, whose answer to the response ends the call.
 */
@Implements(AccountManager.class)
public class SystemAccountManager extends ShadowAccountManager {

    /**
     * Static and volatile so every shadow instance and thread shares one binding per Robolectric
     * application; a new application in a later test rebinds.
     */
    private static volatile IBinder binder;
    private static volatile Application boundTo;

    /**
     * One authenticator request, given the bound authenticator and the response that completes its
     * Future.
     */
    interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String type, String tokenType, String[] features, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // A null options is replaced with an empty Bundle before it is passed on.
        return call(activity, callback, handler, (a, r) -> a.addAccount(r, type, tokenType, features, options == null ? new Bundle() : options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // peekAuthToken reads the shadow's token cache; a hit answers without the authenticator,
        // in a bundle shaped like the authenticator's.
        String token = peekAuthToken(account, type);
        if (token != null) {
            Future future = new Future();
            future.done(result(account, token), callback, handler);
            return future;
        }
        return call(activity, callback, handler, (a, r) -> a.getAuthToken(r, account, type, options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String type, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return call(activity, callback, handler, (a, r) -> a.updateCredentials(r, account, type, options));
    }

    private static Bundle result(Account account, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        return bundle;
    }

    private static AccountManagerFuture<Bundle> call(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler, Call call) {
        Future future = new Future();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                // With no caller activity an intent result is delivered as it is, so the caller
                // can start the screen itself.
                if (activity != null && result.containsKey(AccountManager.KEY_INTENT)) {
                    // The Future stays pending until the started screen answers this response and
                    // a later onResult completes it.
                    activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
                } else {
                    future.done(result, callback, handler);
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // A null result marks failure; getResult turns it into AuthenticatorException.
                future.done(null, callback, handler);
            }
        };
        try {
            call.run(IAccountAuthenticator.Stub.asInterface(bind()), response);
        } catch (Exception e) {
            // Failures of the call itself, binding included, are rethrown unchecked because the
            // shadowed methods declare no checked exceptions.
            throw new IllegalStateException(e);
        }
        return future;
    }

    /** Binds the app's authenticator service once, on the main thread as the system does; a caller off it waits for that. */
    public static IBinder bind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system holds the permission the authenticator asks of its caller.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Off the main thread, bind reposts itself to the main looper and blocks for up to 10
        // seconds, so the main thread must be running its queue or the wait times out.
        if (boundTo != app && Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<IBinder> task = new FutureTask<>(SystemAccountManager::bind);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get(10, TimeUnit.SECONDS);
        } else if (boundTo != app) {
            // The service is set up and its onBind answers the authenticator intent, once per
            // application.
            binder = Robolectric.setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
            boundTo = app;
        }
        return binder;
    }

    /** Done when the authenticator (or the screen it asked for) first answers; a null result is an error. */
    static final class Future extends CompletableFuture<Bundle> implements AccountManagerFuture<Bundle> {

        /**
         * complete returns false once the Future is done, so only the first answer reaches the
         * callback; without a handler the callback is posted to the main looper.
         */
        void done(Bundle result, AccountManagerCallback<Bundle> callback, Handler handler) {
            if (complete(result) && callback != null) {
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            // The form without arguments waits at most 10 seconds rather than indefinitely.
            return getResult(10, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            try {
                Bundle result = get(timeout, unit);
                // For example, onError completes with null, so the caller gets
                // AuthenticatorException with the message authenticator error.
                if (result == null) {
                    throw new AuthenticatorException("authenticator error");
                }
                return result;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Interruption, a failed completion and a timeout all surface as
                // AuthenticatorException.
                throw new AuthenticatorException(e);
            }
        }
    }
}
