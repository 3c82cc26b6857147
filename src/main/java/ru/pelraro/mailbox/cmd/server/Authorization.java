package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLConnection;

import ru.pelraro.auth.Authenticator.AccountTypeResolver;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Annotation for {@link ru.pelraro.mailbox.cmd.server.ServerCommandBase}'s subclasses that selects the authorization strategy.
 * Info about create request, response handler, authorizer that suitable to Legacy and
 * Tornado strategies described into {@link ru.pelraro.mailbox.cmd.server.Authorization.AuthStrategy} class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
@interface Authorization {

    /**
     * Method for getting current api of annotation's place
     * @return suitable api
     */
    Api api();

    /**
     * Determines entire strategy of command authorization: the account type and the {@link AuthStrategy} to use.
     */
    enum Api {
        LEGACY("ru.pelraro", new LegacyStrategy()),
        /**
         * Resolved once, when the enum class is initialised, so a later change in what
         * AccountTypeResolver returns does not reach this constant. TornadoStrategy resolves the
         * same pair again on every request.
         */
        TORNADO(AccountTypeResolver.resolve("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"), new TornadoStrategy()),
        /** Uses the ru.pelraro.mpop.token account type with the Tornado response handling. */
        TORNADO_MPOP("ru.pelraro.mpop.token", new MpopTokenStrategy()),
        /** Uses the ru.pelraro.mpop.token account type with the Legacy response handling. */
        LEGACY_MPOP("ru.pelraro.mpop.token", new AuthStrategy() {

            @Override
            public ServerRequest createRequest(Context context, MailboxProfile mailboxProfile) {
                return new RefreshTokenRequest("ru.pelraro.mpop.token", context, mailboxProfile);
            }

            @Override
            public ServerCommandBase.ResponseHandler createSessionCommand(ServerCommandBase command) {
                // Qualified "command.new" ties the handler to the given command instance, so it
                // can only be built once that command exists.
                return command.new JsonArrayHandler();
            }

            @Override
            public ServerCommandStage createHandler(ServerCommandBase.Response response, ServerCommandBase.ResponseHandler responseHandler) {
                return new LegacyResponseProcessor(response, responseHandler);
            }

            @Override
            public Authorizer createAuthorizer(ServerCommandBase command) {
                return command.new LegacyMpopAuthorizer();
            }
        });

        /**
         * Account type the token refresh request asks for; each strategy passes the same string to
         * its RefreshTokenRequest, so the two must be changed together.
         */
        private final String accountType;

        /**
         * One strategy instance per constant, shared by every command annotated with that Api, so
         * strategies must keep no per-command state.
         */
        private final AuthStrategy strategy;

        private Api(String accountType, AuthStrategy strategy) {
            this.accountType = accountType;
            this.strategy = strategy;
        }

        String getAccountType() {
            return accountType;
        }

        AuthStrategy getStrategy() {
            return strategy;
        }
    }

    /**
     * Contains methods that add authorization to a request uri or to a connection.
     */
    interface Authorizer {

        /**
         * Method that authorize some url.
         *
         * @param uri url for authorize
         * @throws ServerCommandBase.BadSessionException
         */
        void authorize(Uri.Builder uri) throws ServerCommandBase.BadSessionException;

        /**
         * Method that authorize URL connection.
         *
         * @param connection connection for authorize
         * @throws ServerCommandBase.BadSessionException
         */
        void authorize(URLConnection connection) throws ServerCommandBase.BadSessionException;
    }

    /**
     * Token-based strategy: TokenResponseHandler and TornadoResponseProcessor handle responses,
     * and TornadoAuthorizer signs requests.
     */
    class TornadoStrategy implements AuthStrategy {
        @Override
        public ServerRequest createRequest(Context context, MailboxProfile mailboxProfile) {
            // Same resolve call as Api.TORNADO; if the arguments differ here, the refreshed token
            // comes from an account type other than the one getAccountType reports.
            return new RefreshTokenRequest(AccountTypeResolver.resolve("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"), context, mailboxProfile);
        }

        @Override
        public ServerCommandBase.ResponseHandler createSessionCommand(ServerCommandBase command) {
            return command.new TokenResponseHandler();
        }

        @Override
        public ServerCommandStage createHandler(ServerCommandBase.Response response, ServerCommandBase.ResponseHandler responseHandler) {
            return new TornadoResponseProcessor(response, responseHandler);
        }

        @Override
        public Authorizer createAuthorizer(ServerCommandBase command) {
            return command.new TornadoAuthorizer();
        }
    }

    /**
     * Session-based strategy: LegacyResponseHandler and LegacyResponseProcessor handle responses,
     * and LegacyAuthorizer signs requests.
     */
    class LegacyStrategy implements AuthStrategy {
        @Override
        public ServerRequest createRequest(Context context, MailboxProfile mailboxProfile) {
            return new RefreshTokenRequest("ru.pelraro", context, mailboxProfile);
        }

        @Override
        public ServerCommandBase.ResponseHandler createSessionCommand(ServerCommandBase command) {
            return command.new JsonArrayHandler();
        }

        @Override
        public ServerCommandStage createHandler(ServerCommandBase.Response response, ServerCommandBase.ResponseHandler responseHandler) {
            return new LegacyResponseProcessor(response, responseHandler);
        }

        @Override
        public Authorizer createAuthorizer(ServerCommandBase command) {
            return command.new LegacyAuthorizer();
        }
    }

    /**
     * Tornado response handling and token handler combined with the mpop account type; differs
     * from TornadoStrategy only in account type and authorizer.
     */
    class MpopTokenStrategy implements AuthStrategy {

        @Override
        public ServerRequest createRequest(Context context, MailboxProfile mailboxProfile) {
            return new RefreshTokenRequest("ru.pelraro.mpop.token", context, mailboxProfile);
        }

        @Override
        public ServerCommandBase.ResponseHandler createSessionCommand(ServerCommandBase command) {
            return command.new TokenResponseHandler();
        }

        @Override
        public ServerCommandStage createHandler(ServerCommandBase.Response response, ServerCommandBase.ResponseHandler responseHandler) {
            return new TornadoResponseProcessor(response, responseHandler);
        }

        @Override
        public Authorizer createAuthorizer(ServerCommandBase command) {
            return command.new MpopAuthorizer();
        }
    }

    /**
     * Authorization strategy for {@link ru.pelraro.mailbox.cmd.server.Authorization.Api} types.
     * Contains methods for refreshing, authorizing or handling phase.
     */
    interface AuthStrategy {

        /**
         * Builds the request that refreshes credentials for the profile under this strategy's
         * account type.
         */
        ServerRequest createRequest(Context context, MailboxProfile mailboxProfile);

        /**
         * Returns the handler that reads the session or token from the command's response.
         */
        ServerCommandBase.ResponseHandler createSessionCommand(ServerCommandBase command);

        /**
         * Wraps a response and its handler in the stage that processes them in the command
         * pipeline.
         */
        ServerCommandStage createHandler(ServerCommandBase.Response response, ServerCommandBase.ResponseHandler responseHandler);

        /**
         * Returns the authorizer that adds credentials to the command's uri or connection.
         */
        Authorizer createAuthorizer(ServerCommandBase command);
    }

}
