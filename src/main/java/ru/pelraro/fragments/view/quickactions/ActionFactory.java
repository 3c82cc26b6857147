/*
 * Builds the QuickAction set for one list position and its item.
 */
package ru.pelraro.fragments.view.quickactions;

public interface ActionFactory {
    QuickAction createActions(int position, Object item);
}
