/*
 * Receives the result Bundle once an operation completes.
 */
package ru.pelraro.auth;

import android.os.Bundle;

interface BundleCallback {

    void onComplete(Bundle result);

}
