/*
 * Implemented by requests that SignUpWithCookie hands a SignupVisitor to.
 */
package ru.pelraro.registration.request;

interface SignupExecution {

    void onExecuteCommand(SignupVisitor commandVisitor);
}
