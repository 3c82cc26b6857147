/*
 * Static factory for BaseOauthParams implementations; ClientApp's entries take their mail and
 * cloud sources from here, and the default and alternate methods return the two config provider
 * classes.
 */
package ru.pelraro.auth;

public class OauthParamsFactory {

    public static BaseOauthParams createDefaultParams() {
        return new OAuthConfigProvider();
    }

    public static BaseOauthParams createAlternateParams() {
        return new MailRuOAuthConfigProvider();
    }
    public static BaseOauthParams mailOauthParams() {
        return new OauthParams.MailOauthParams();
    }

    public static BaseOauthParams cloudOauthParams() {
        return new OauthParams.CloudOauthParams();
    }

}
