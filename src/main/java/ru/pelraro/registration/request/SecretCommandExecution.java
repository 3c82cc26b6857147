/*
 * Package-private double-dispatch hook through which RegQstCmd hands itself to a SecretVisitor.
 */
package ru.pelraro.registration.request;

interface SecretCommandExecution {
    void onExecuteCommand(SecretVisitor visitor);
}
