package ru.pelraro.auth;

/**
 * The Google sign-in used from API level 12 on; it runs the same requests as OAuthStrategy.
 */
class OAuthHoneycombStrategy extends OAuthStrategy {

    /**
     * Adds no behaviour; every call goes to OAuthStrategy.
     */
    OAuthHoneycombStrategy(Authenticator.TypeVisitor callback, BaseOauthParams authConfig) {
        super(callback, authConfig);
    }
}
