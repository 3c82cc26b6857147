/*
 * Visitor hook: an implementation passes itself to the visitor for type-based dispatch.
 */
package ru.pelraro.registration.request;

interface CommandExecution {

    void onExecuteCommand(Visitor visitor);
}
