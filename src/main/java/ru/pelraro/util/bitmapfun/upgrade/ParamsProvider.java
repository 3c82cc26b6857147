/*
 * Supplies the ImageWorker.BitmapWorkerTask that getParams() returns.
 */
package ru.pelraro.util.bitmapfun.upgrade;

public interface ParamsProvider {

    ImageWorker.BitmapWorkerTask getParams();
}
