/*
 * Double-dispatch callbacks, one per step SecretRegistrationCmd can chain.
 */
package ru.pelraro.registration.request;

interface SecretVisitor {

    void visit(RegQstCmd regQstCmd);

    void visit(CheckCaptchaCmd checkCaptchaCmd);
    
    void visit(CookieRequest cookieRequest);
}
