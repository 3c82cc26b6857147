package ru.pelraro.registration.ui;

/**
 * Input field whose value is checked by the ICheckable set on it.
 */
public interface CheckEditTextInterface {

    void setOnCheck(ICheckable check);

    /**
     * Result of the ICheckable set through setOnCheck.
     */
    boolean isCheck();
}
