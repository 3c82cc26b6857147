package ru.pelraro.registration.ui;

/**
 * View содержащий ошибки регистрации
 */
public interface RegErrorsViewInterface {
    void addError(String error);

    void show();

    void removeAndHide();
}
