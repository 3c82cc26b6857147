package ru.pelraro.registration.ui;

/**
 * Activity that shows a blocking progress while a registration step runs.
 */
public interface ProgressActivityInterface {

    void showProgress(String text);

    /**
     * Hides the progress that showProgress opened.
     */
    void dismissProgress();
}
