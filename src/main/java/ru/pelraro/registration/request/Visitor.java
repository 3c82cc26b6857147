/*
 * Callback pair with one overload each for RegCodeCmd and RegTokenCmd.
 */
package ru.pelraro.registration.request;

interface Visitor {

    void visit(RegCodeCmd regCodeCmd);

    void visit(RegTokenCmd regTokenCmd);

}
