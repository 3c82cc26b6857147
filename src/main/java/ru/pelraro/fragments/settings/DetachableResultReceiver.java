package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that can be detached from its callback.
 */
public class DetachableResultReceiver extends ResultReceiver {

    /**
     * Receives a result forwarded by the receiver.
     */
    public interface ResultCallback {

        /**
         * Delivers the result
         *
         * @param resultCode the resultCode
         * @param resultData the data
         */
        void deliverResult(final int resultCode, final Bundle resultData);
    }

    /**
     * Callback that should deliver results, may be set to null to stop
     * receiver
     */
    private ResultCallback callback;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Clear any {@link ResultCallback} from this {@link DetachableResultReceiver}
     */
    public void clearCallback() {
        this.callback = null;
    }

    /**
     * Set a specific {@link ResultCallback} to receiver results.
     *
     * @param callback the callback to set
     */
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A local copy, so a clearCallback running between the null check and the call cannot
        // cause a null dereference.
        ResultCallback callback = this.callback;
        if (callback != null) {
            callback.deliverResult(resultCode, resultData);
        }
    }
}
