/*
 * Runs a Request's executeRequest on an AsyncTask background thread, then calls
 * onAsyncCommandCompleted back on the main thread.
 */
package ru.pelraro.registration.request;

import android.os.AsyncTask;

import ru.pelraro.auth.request.Request;

public class AsyncTaskCmd extends
        AsyncTask<Void, Void, Void> {

    private final Request mRequest;

    public AsyncTaskCmd(Request request) {
        mRequest = request;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mRequest.executeRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        onAsyncCommandCompleted();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        onAsyncCommandCompleted();
    }

    /**
     * Subclass hook. AsyncTask runs either onPostExecute or onCancelled, so this fires once per
     * run, whether the task finished or was cancelled.
     */
    protected void onAsyncCommandCompleted() {
    }
}
