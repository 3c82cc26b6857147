/*
 * Ties each known client package to the OAuth parameter source it uses, built once per entry
 * through OauthParamsFactory.
 */
package ru.pelraro.auth;

/**
 * Known client applications with their OAuth parameters
 */
enum ClientApp {

    MAIL(OauthParamsFactory.mailOauthParams(), "ru.pelraro.mailapp"),
    CLOUD(OauthParamsFactory.cloudOauthParams(), "ru.pelraro.cloud");

    private final BaseOauthParams oauthParams;
    private final String packageName;

    ClientApp(BaseOauthParams oauthParams, String packageName) {
        this.oauthParams = oauthParams;
        this.packageName = packageName;
    }

    /**
     * Matches by exact string equality; a null or unlisted package name throws
     * IllegalArgumentException rather than returning null, so callers must pass a package listed
     * above.
     */
    static ClientApp fromPackageName(String packageName) {
        if (MAIL.getPackageName().equals(packageName)) {
            return MAIL;
        } else if (CLOUD.getPackageName().equals(packageName)) {
            return CLOUD;
        }
        throw new IllegalArgumentException("Unknown application " + packageName);
    }

    public BaseOauthParams getOauthParams() {
        return oauthParams;
    }

    public String getPackageName() {
        return packageName;
    }
}
