package ru.pelraro.auth;

/**
 * The OAuth client of the app's own mail service for Outlook accounts; like the Google one, it is
 * sent with an empty id and secret.
 */
class MailRuOAuthConfigProvider extends OAuthConfigProvider {
}
