package ru.pelraro.ctrl.bottombar;

/**
 * Callback for an action triggered from the bottom bar.
 */
public interface BottomBarListener {

    /**
     * Method will be called on action
     */
    void onAction();
}
