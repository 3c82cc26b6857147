/*
 * Callbacks SignUpWithCookie uses for its registration check and cookie steps.
 */
package ru.pelraro.registration.request;

interface SignupVisitor {

	void visit(RegCheckCmd regCheckCmd );
	
	void visit(CookieRequest request);
}
