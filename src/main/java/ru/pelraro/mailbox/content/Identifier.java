/*
 * Object with a settable id of type T; its column is "id".
 */
package ru.pelraro.mailbox.content;

public interface Identifier<T> {
    public static final String COL_ID = "id";
    public T getId();
    public void setId(T id);
}
