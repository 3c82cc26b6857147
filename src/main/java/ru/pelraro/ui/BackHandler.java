/*
 * Lets a page report whether it consumed a Back press itself.
 */
package ru.pelraro.ui;

public interface BackHandler {

    boolean isBackConsumed();
}
