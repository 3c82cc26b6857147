/*
 * Holds two OAuthClient sources, one for the mail app and one for the cloud app, each turning an
 * account type string into client credentials. Both first resolve the string through
 * Authenticator.ValidAccountTypes and reject unknown types. The mail source picks a credential
 * pair per type and can switch to a test pair by preference flag, while the cloud source serves
 * only MAIL_RU. Each built OAuthClient passes null for its four remaining constructor arguments.
 */
package ru.pelraro.auth;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.OAuthClient;

public class OauthParams {

    public static class MailOauthParams extends BaseOauthParams{
        private static final String MAIL_RU_CLIENT_ID = "YOUR_MAIL_RU_CLIENT_ID";
        private static final String MAIL_RU_CLIENT_SECRET = "YOUR_MAIL_RU_CLIENT_SECRET";

        private static final String MY_COM_CLIENT_ID = "YOUR_MY_COM_CLIENT_ID";
        private static final String MY_COM_CLIENT_SECRET = "YOUR_MY_COM_CLIENT_SECRET";

        private static final String TEST_MAIL_RU_CLIENT_ID = "YOUR_TEST_CLIENT_ID";
        private static final String TEST_MAIL_RU_CLIENT_SECRET = "YOUR_TEST_CLIENT_SECRET";

        /**
         * Preference key read through isFlagEnabled; when true, MY_COM and every other type alike
         * get the test id and secret instead of their own pair.
         */
        private static final String USE_TEST_OAUTH_FLAG = "use_mailru_oauth_test_client_id";

        @Override
        public OAuthClient createParams(String accountType, Context context) {
            Authenticator.ValidAccountTypes type = Authenticator.ValidAccountTypes.fromAccountType(accountType);
            // A null from fromAccountType is rejected here, before the switch, which would
            // otherwise throw NullPointerException on a null enum.
            if (type == null || !Arrays.asList(Authenticator.ValidAccountTypes.values()).contains(type)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. QAuth parameters not exist for this account type.");
            }
            OAuthClient oAuthParams;
            // MY_COM gets its own pair and every other valid type, MAIL_RU included, falls to the
            // default branch; e.g. MAIL_RU with the flag off yields MAIL_RU_CLIENT_ID and
            // MAIL_RU_CLIENT_SECRET, with it on the test pair.
            switch(type) {
                case MY_COM:
                    oAuthParams = new OAuthClient(isFlagEnabled(context, USE_TEST_OAUTH_FLAG) ? TEST_MAIL_RU_CLIENT_ID : MY_COM_CLIENT_ID,
                            isFlagEnabled(context, USE_TEST_OAUTH_FLAG) ? TEST_MAIL_RU_CLIENT_SECRET : MY_COM_CLIENT_SECRET, null, null, null, null);
                    break;
                default:
                    oAuthParams = new OAuthClient(isFlagEnabled(context, USE_TEST_OAUTH_FLAG) ? TEST_MAIL_RU_CLIENT_ID : MAIL_RU_CLIENT_ID,
                            isFlagEnabled(context, USE_TEST_OAUTH_FLAG) ? TEST_MAIL_RU_CLIENT_SECRET : MAIL_RU_CLIENT_SECRET, null, null, null, null);
                    break;
            }
            return oAuthParams;
        }
    }

    public static class CloudOauthParams extends BaseOauthParams {
        private static final String CLIENT_ID = "YOUR_CLOUD_CLIENT_ID";
        private static final String CLIENT_SECRET = "YOUR_CLOUD_CLIENT_SECRET";

        @Override
        public OAuthClient createParams(String accountType, Context context) {
            Authenticator.ValidAccountTypes type = Authenticator.ValidAccountTypes.fromAccountType(accountType);
            if (type == null || !Arrays.asList(Authenticator.ValidAccountTypes.values()).contains(type)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. QAuth parameters not exist for this account type.");
            }
            // Only MAIL_RU has cloud credentials; any other valid type, such as MY_COM, throws
            // IllegalArgumentException, so callers must not ask the cloud source for other types.
            switch (type) {
                case MAIL_RU:
                    return new OAuthClient(CLIENT_ID, CLIENT_SECRET, null, null, null, null);
                default:
                    throw new IllegalArgumentException("There is no OauthParams for " + type + " account type");
            }
        }
    }
}
