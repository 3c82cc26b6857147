package ru.pelraro.registration.ui;

/**
 * Интерфейс регистрационных view
 */
public interface RegViewInterface {

    /**
     * Устанавливает состояние ошибки для регистрационного поля
     */
    public void setError(boolean error);

    /**
     * Получаем текст контрола
     */
    public String getTitleText();
}
