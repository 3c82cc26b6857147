package ru.pelraro.mailapp;

/**
 * Host of the registration confirmation steps: onStarted shows the code step, onFinished the
 * secret question step.
 */
public interface ProcessCallback {

    void onStarted();

    void onFinished();
}
