/*
 * Implements the Android account authenticator for two account types, answering each framework
 * call with a result bundle, an error bundle or a bundle holding an activity intent. The
 * ValidAccountTypes enum picks the intent factory for the add and update flows. The Type enum is
 * chosen from a name stored in the options bundle or from the account's email domain, and supplies
 * the validator and the handlers that getAuthToken calls for tokens. Fetched tokens are cached in
 * AccountManager, and the mpop path reuses the cached "ru.pelraro" token, re-authenticating once
 * through getAuthToken when that token is missing or rejected. AccountTypeResolver writes the
 * detected Type name into options so later lookups read it instead of matching domains.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.PreferenceUriBuilder;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.MpopCookieLoginRequest;
import ru.pelraro.auth.request.MpopTokenRequest;
import ru.pelraro.auth.request.OutlookSendAgentRequest;
import ru.pelraro.auth.request.GoogleSendAgentRequest;
import ru.pelraro.auth.request.Request;
import com.my.mail.R;

/**
 * Account authenticator for the "ru.pelraro" and "com.my.mail" account types; every entry point
 * answers with a result bundle, an error bundle or a bundle carrying a login intent.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	public static final String NEED_ACCESS = "need_access";

	/**
	 * Set to true in options by getAuthToken before it calls a handler.
	 */
	public static final String FROM_BACKGROUND = "fromBackground";

	public static final String SMS_CODE_SIZE = "sms_code_size";

	public static final String SMS_CODE_STATUS = "sms_code_status";

	public static final String SMS_PHONE = "sms_phone";

	final static int OAUTH_TYPE_ID = 29;

	final static int OUTLOOK_OAUTH_TYPE_ID = 30;

	final static int DEFAULT_TYPE_ID = 28;

	public static final String MYCOM_ACCOUNT_TYPE = "mycom_sms_accountType";

	/**
	 * Key in options and intents that holds a Type constant name; getTypeForAccount prefers it
	 * over the domain.
	 */
	public static final String MAILRU_ACCOUNT_TYPE = "mailru_accountType";

	/**
	 * Removal is allowed only when the account's user data under this key equals REMOVE_IT.
	 */
	public static final String MARK_TO_REMOVE = "mark_to_remove";

	public static final String REMOVE_IT = "remove_it";

	public static final String ADD_ACCOUNT_LOGIN = "add_account_login";

	public static final String GOOGLE_ACCESS_TOKEN = "google_access_token";

	/**
	 * Error code that fetchMpopToken puts in its bundle when the mpop exchange is rejected again
	 * on the retry round.
	 */
	public static final int ERROR_UNSUPPORTED_TOKEN_CODE = 22;

	public static final int ERROR_UNSUPPORTED_ACCOUNT_CODE = 23;

	public static final String EMAIL_SERVICE_TYPE = "EMAIL_SERVICE_TYPE";

	public static final String TYPE = "type";

	public static final String EMAIL_SERVICE_TYPE_KEY = "email_service_type";

	/**
	 * Written with VALUE_UNAUTHORIZED into user data by clearPassword.
	 */
	public static final String KEY_UNAUTHORIZED = "key_unauthorized";

	public static final String VALUE_UNAUTHORIZED = "value_unauthorized";

	public static final String ACCOUNT_KEY_FIRST_NAME = "account_key_first_name";

	public static final String ACCOUNT_KEY_LAST_NAME = "account_key_last_name";

	public static final String LOGIN_TO_YAHOO_DOMAIN = "LOGIN_TO_YAHOO_DOMAIN";
	public static final String LOGIN_TO_AOL_DOMAIN = "LOGIN_TO_AOL_DOMAIN";
	public static final String LOGIN_TO_GOOGLE_DOMAIN = "LOGIN_TO_GOOGLE_DOMAIN";
	public static final String LOGIN_TO_OUTLOOK_DOMAIN = "LOGIN_TO_OUTLOOK_DOMAIN";

	public static final String LOGIN_TO_OTHER_DOMAIN = "LOGIN_TO_OTHER_DOMAIN";

	public static final String LOGIN_TO_MYCOM_DOMAIN = "LOGIN_TO_MYCOM_DOMAIN";

	public static final String REGISTER_NEW_MYCOM_ACCOUNT = "REGISTER_NEW_MYCOM_ACCOUNT";

	public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";

	public static final String BUNDLE_PARAM_PASSWORD_KEY = "BUNDLE_PARAM_PASSWORD";

	public static final String AUTHTOKEN_ACCESS = "authtoken_access";

	public static final String AUTHTOKEN_REFRESH = "authtoken_refresh";

	/**
	 * Context passed to the constructor; used for AccountManager, PackageManager and the package
	 * name of every login intent.
	 */
	private final Context context;

	/**
	 * Shared resolver that the Type constants hand to their auth handlers when that enum
	 * initializes.
	 */
	static final TypeVisitor ACCOUNT_TYPE_RESOLVER;

	static {
		ACCOUNT_TYPE_RESOLVER = new AccountTypeResolver();
	}

	/**
	 * True when some activity can handle the intent; with MATCH_DEFAULT_ONLY only activities that
	 * accept the default category count. addAccount and updateCredentials use this so they do not
	 * return an intent that no activity can open.
	 */
	private boolean isActivityResolvable(Intent intent) {
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	/**
	 * fromAccountType returns null for an unknown string and the values list never holds null, so
	 * null and every unknown type throw; the thrown error already carries its error bundle.
	 */
	private void checkAccountType(String accountType) throws AuthError {
		ValidAccountTypes typeObject = Authenticator.ValidAccountTypes.fromAccountType(accountType);
		if (accountType == null || !Arrays.asList(ValidAccountTypes.values()).contains(typeObject)) {
			throw new UnsupportedAccountTypeException();
		}
	}

	private void checkAuthTokenType(String authTokenType) throws AuthError {
		// Only the "ru.pelraro" token type may update credentials; null and every other value give an
		// error bundle instead of an intent.
		if (authTokenType == null || !authTokenType.equals("ru.pelraro")) {
			throw new UnsupportedTokenTypeException();
		}
	}

	/**
	 * Account types this authenticator serves, each with its intent factory and the domain that
	 * fetchMpopToken passes to TokenUtils.tokenForDomain.
	 */
	public enum ValidAccountTypes {
		MAIL_RU("ru.pelraro", new DefaultIntentFactory(), "pelraro.ru"),
		MY_COM("com.my.mail", new MyComIntentFactory(), "my.com");

		private final String accountType;
		private final IntentFactory intentFactory;
		private final String domain;

		ValidAccountTypes(String accountType, IntentFactory intentFactory, String domain) {
			this.accountType = accountType;
			this.intentFactory = intentFactory;
			this.domain = domain;
		}

		public String getAccountType() {
			return accountType;
		}

		public String getDomain() {
			return domain;
		}

		/**
		 * Linear search for an exact match on the account type string; returns null for null or
		 * unknown input, which checkAccountType relies on.
		 */
		public static ValidAccountTypes fromAccountType(String accountType) {
			for (ValidAccountTypes value : values()) {
				if (value.getAccountType().equals(accountType)) {
					return value;
				}
			}
			return null;
		}

		/**
		 * Bundle form, called by addAccount with its options; the Account form below is called by
		 * updateCredentials.
		 */
		public Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle bundle) {
			return intentFactory.createIntent(context, response, bundle);
		}

		public Intent createIntent(Context context, AccountAuthenticatorResponse response, Account account) {
			return intentFactory.createIntent(context, response, account);
		}
	}

	private class UnsupportedAccountTypeException extends AuthError {
		private static final long serialVersionUID = 1L;

		public UnsupportedAccountTypeException() {
			super(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "error unsupported account type");
		}
	}

	private class UnsupportedTokenTypeException extends AuthError {
		private static final long serialVersionUID = 1L;

		public UnsupportedTokenTypeException() {
			super(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "error unsupported auth token type");
		}
	}

	/**
	 * The constructor fills an AccountManager error bundle with the code and message; addAccount
	 * and updateCredentials catch the exception and return that bundle as their result.
	 */
	private abstract class AuthError extends Exception {
		private Bundle errorBundle = new Bundle();
		private static final long serialVersionUID = 1L;

		protected AuthError(int code, String message) {
			errorBundle.putInt(AccountManager.KEY_ERROR_CODE, code);
			errorBundle.putString(AccountManager.KEY_ERROR_MESSAGE, message);
		}

		public Bundle getErrorBundle() {
			return errorBundle;
		}
	}

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Rejects unknown types with an error bundle. Otherwise returns a KEY_INTENT bundle holding
	 * the factory's intent, or an ACTION_VIEW intent on a market details URI when no activity
	 * resolves the factory's intent.
	 */
	@Override
	public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType, final String authTokenType,
			final String[] requiredFeatures, final Bundle options) throws NetworkErrorException {
		Log.v("Authenticator", "addAccount() accountType=" + accountType + " authTokenType=" + authTokenType);
		try {
			checkAccountType(accountType);
		} catch (AuthError e) {
			return e.getErrorBundle();
		}
		// Cannot be null here because checkAccountType has passed.
		ValidAccountTypes valueOfAccountType = ValidAccountTypes.fromAccountType(accountType);
		Intent intent = valueOfAccountType.createIntent(context, response, options);
		Bundle bundle ;
		if (!isActivityResolvable(intent)) {
			bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.pelraro.mailapp"))); 
		} else {
			bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		}
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		Log.v("Authenticator", "confirmCredentials()");
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		Log.v("Authenticator", "editProperties()");
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the stored password, resolves the Type and, if that Type's validator accepts the name
	 * and password, asks the handler for the base token type from TokenUtils.getTokenType. A
	 * non-null handler result is cached under the full requested authTokenType and returned.
	 * Failed validation, an unrecognised base type or a null result give a KEY_INTENT bundle with
	 * the login intent and the account name as authAccount. The options bundle is modified in
	 * place.
	 */
	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType,
			final Bundle options) throws NetworkErrorException {
		Log.d("Authenticator", "getAuthToken(" + authTokenType + ")");
		Bundle result = new Bundle();
		// Extract the username and password from the Account Manager, and ask
		// the server for an appropriate AuthToken.

		final AccountManager manager = AccountManager.get(context);
		final String password = manager.getPassword(account);
		Type accountType = getTypeForAccount(account.name, options);
		// DEFAULT uses CredentialsValidator, which also needs a non-empty password; the other
		// types check only the address pattern, so a null password still passes for them.
		if (accountType.getValidator().isValid(account.name, password)) {
			// Handlers read these values from options; getPasswordFromBundle reads the password
			// back under the same key.
			options.putString(BUNDLE_PARAM_PASSWORD_KEY, password);
			options.putBoolean(FROM_BACKGROUND, true);
			String type = TokenUtils.getTokenType(authTokenType);
			if (type.equals("ru.pelraro")) {
				result = accountType.getAuthProcessor().authenticate(context, new AccountKey(account), options);
				// extract extra tokens and remove password
				if (result != null && result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					// The extra tokens string is parsed and saved to the account through
					// AccountTokensSaver before its key is dropped, so neither it nor the password
					// reaches the caller.
					SessionTokensParser parser = new SessionTokensParser(new AccountTokensSaver(manager, account));
					parser.parseForm(result.getString("security_tokens_extra"));
					result.remove("security_tokens_extra");
					result.remove(AccountManager.KEY_PASSWORD);
				}
			} else if (type.equals("ru.pelraro.oauth2.access") || type.equals("ru.pelraro.oauth2.refresh")) {

				// The token handler gets the full requested type, not only the base type that
				// selected this branch.
				options.putString("token_type", authTokenType);
				result = accountType.getTokenProcessor().authenticate(context, new AccountKey(account), options);
			} else if (type.equals("ru.pelraro.mpop.token")) {
				// Can re-enter getAuthToken to get a fresh base token; see fetchMpopToken.
				result = getMpopToken(account, options);
			}
			// check auth results
			if (result != null) {
				// Any non-null bundle ends here, even one without KEY_AUTHTOKEN, such as the error
				// bundle from a failed mpop retry.
				Log.d("Authenticator", "getTokenResult " + result.keySet());
				manager.setAuthToken(account, authTokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
				return result;
			}
			// A null result falls through to the login intent in a fresh bundle.
			result = new Bundle();
		}
		// launch login intent
		result.putParcelable(AccountManager.KEY_INTENT, createLoginIntent(context.getPackageName()).putExtra("authAccount",
				account.name));
		return result;
	}

	private Bundle getMpopToken(final Account account, final Bundle options) throws NetworkErrorException {
		return fetchMpopToken(account, options, false);
	}

	/**
	 * Exchanges the cached "ru.pelraro" token for an mpop token; isRetry limits the re-login path to
	 * one round so the getAuthToken and fetchMpopToken recursion ends.
	 */
	private Bundle fetchMpopToken(final Account account, final Bundle options, boolean isRetry) throws NetworkErrorException {
		final AccountManager manager = AccountManager.get(context);
		// peekAuthToken reads only the cache, so this exchange uses whatever "ru.pelraro" token
		// getAuthToken last stored.
		String authToken = manager.peekAuthToken(account, "ru.pelraro");
		if (!TextUtils.isEmpty(authToken)) {
			MpopTokenRequest request = new MpopTokenRequest(new PreferenceUriBuilder(context, "new_mail_api",
					R.string.auth_domain, R.string.auth_path, options), TokenUtils.tokenForDomain(authToken, ValidAccountTypes.fromAccountType(
					account.type).getDomain()), account.name);
			request.executeRequest();

			Bundle result = null;
			if (request.getStatus() == Request.ResponseStatus.OK) {
				String token = request.getToken();
				manager.setAuthToken(account, "ru.pelraro.mpop.token", token);
				result = new Bundle();
				result.putString(AccountManager.KEY_AUTHTOKEN, token);
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			} else {
				if (request.getStatus() == Request.ResponseStatus.INVALID_LOGIN) {
					// Drops the rejected token from the cache; a successful getAuthToken inside
					// retryWithAuth stores a new one, which the retry round then peeks.
					manager.invalidateAuthToken(account.type, authToken);
					// On the retry round a second rejection ends in an error bundle with
					// ERROR_UNSUPPORTED_TOKEN_CODE instead of recursing again.
					if (isRetry) {
						result = new Bundle();
						result.putInt(AccountManager.KEY_ERROR_CODE, ERROR_UNSUPPORTED_TOKEN_CODE);
						result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
						result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					} else {
						result = retryWithAuth(account, options);
					}
				} else if (request.getStatus() == Request.ResponseStatus.IO_ERROR) {
					// Network failures reach the framework caller as NetworkErrorException instead
					// of a bundle.
					throw new NetworkErrorException("Error while retrieving mpop token");
				} else if (request.getStatus() == Request.ResponseStatus.ERROR) {
					result = null;
				}
			}
			// Any status other than OK, INVALID_LOGIN and IO_ERROR leaves result null, and
			// getAuthToken then returns the login intent.
			return result;
		} else if (!isRetry) {
			// With no cached token the first round re-authenticates; on the retry round it gives
			// up with null.
			return retryWithAuth(account, options);
		}
		return null;
	}

	/**
	 * Gets a fresh "ru.pelraro" token through getAuthToken, which also caches it, then tries the mpop
	 * exchange once more as a retry.
	 */
	private Bundle retryWithAuth(final Account account, final Bundle options) throws NetworkErrorException {
		Bundle result;
		// Passes no response object, which getAuthToken never reads; on success getAuthToken has
		// already cached the new token that the retry peeks.
		result = getAuthToken(null, account, "ru.pelraro", options);
		// A login-intent bundle has no KEY_AUTHTOKEN, so a failed re-authentication returns null
		// here.
		if (result != null && result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
			return fetchMpopToken(account, options, true);
		}
		return null;
	}

	/**
	 * Explicit intent for the LOGIN action limited to the given package, so only that app's
	 * activities can resolve it.
	 */
	static Intent createLoginIntent(String packageName) {
		return new Intent("ru.pelraro.auth.LOGIN").setPackage(packageName);
	}

	/**
	 * Exact, case-sensitive name match against accounts of type com.google; false when no account
	 * matches.
	 */
	static boolean hasGoogleAccount(Context context, String account) {
		boolean result = false;
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		for (int i = 0; i < accounts.length; i++) {
			Account acc = accounts[i];
			if (acc.name.equals(account)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A stored name is parsed with valueOf, which throws if it is not a Type constant; without
	 * one, extractDomain throws for names that lack an "@" after the first character.
	 */
	public static Type getTypeForAccount(String account, final Bundle bundle) {
		Type type = Type.getDefault();
		if (bundle != null && bundle.containsKey(Authenticator.MAILRU_ACCOUNT_TYPE)) {
			type = Type.valueOf(bundle.getString(Authenticator.MAILRU_ACCOUNT_TYPE));
		} else {
			String domain = extractDomain(account);
			type = Type.fromDomain(domain);
		}
		return type;
	}

	public static String extractDomain(String account) {
		// Splits at the first "@"; for "a@b@c" the domain is "b@c". Index 0 is rejected as well,
		// so "@pelraro.ru" throws.
		int start = account.indexOf("@"); // first
		if (start > 0) {
			String domain = account.substring(start + 1);
			return domain;
		}
		throw new IllegalArgumentException("can't extract domain from account " + account);
	}

	/**
	 * Uses the same domain rule as getTypeForAccount but ignores any bundle override; a name with
	 * no usable "@" gives false instead of an exception.
	 */
	public static boolean isValidCredentials(String account, String password) {
		boolean valid = false;
		try {
			String domain = extractDomain(account);
			valid = Type.fromDomain(domain).getValidator().isValid(account, password);
		} catch (IllegalArgumentException e) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Answers false for any feature list, including an empty one.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Log.v("Authenticator", "hasFeatures()");

		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	/**
	 * Only the "ru.pelraro" token type passes. The account type's factory builds a re-login intent
	 * for this account with the resolved Type name attached. The password is cleared and the
	 * account marked before resolvability is checked, so both happen even when null is returned
	 * because no activity handles the intent.
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		Log.v("Authenticator", "updateCredentials() accountType=" + authTokenType + " account=" + account.name);
		try {
			checkAuthTokenType(authTokenType);
		} catch (AuthError e) {
			return e.getErrorBundle();
		}
		Bundle result = null;
		final Intent intent = ValidAccountTypes.fromAccountType(account.type).createIntent(context, response, account);
		// Type.toString() is the constant name here, so getTypeForAccount can read it back with
		// valueOf.
		intent.putExtra(Authenticator.MAILRU_ACCOUNT_TYPE, getTypeForAccount(account.name, options).toString());
		clearPassword(account);
		if (isActivityResolvable(intent)) {
			result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
		}
		return result;
	}

	/**
	 * Sets the stored password to null and records VALUE_UNAUTHORIZED under KEY_UNAUTHORIZED in
	 * the account's user data.
	 */
	private void clearPassword(Account account) {
		AccountManager accountManager = AccountManager.get(context);
		accountManager.setPassword(account, null);
		accountManager.setUserData(account, KEY_UNAUTHORIZED, VALUE_UNAUTHORIZED);
	}

	/**
	 * Missing user data gives false, so getAccountRemovalAllowed refuses to remove any unmarked
	 * account.
	 */
	boolean isRemovalMarked(Account account) {
		return REMOVE_IT.equals(AccountManager.get(context).getUserData(account, MARK_TO_REMOVE));
	}

	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, isRemovalMarked(account));
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	/**
	 * Validator contract held by each Type; isValid receives the password even where an
	 * implementation ignores it.
	 */
	public interface EmailValidator2 {

		boolean isValid(String email, String password);

		boolean isBlank(String email);

		Pattern EMAIL_PATTERN = Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	}

	/**
	 * One resolve method per login request class; AccountTypeResolver implements each by recording
	 * the matching Type in options.
	 */
	public interface TypeVisitor {

		Type resolveDefault(HttpsAuthorizeLoginRequest request, Bundle options);

		Type resolveOauth(GoogleSendAgentRequest request, Bundle options);

		Type resolveSms(MpopCookieLoginRequest request, Bundle options);

		Type resolveOutlook(OutlookSendAgentRequest request, Bundle options);
	}

	/**
	 * Each constant holds a validator, an auth handler that getAuthToken uses for base tokens, a
	 * token handler for oauth2 access and refresh tokens, a type id and the domains that
	 * fromDomain matches.
	 */
	public enum Type {

		DEFAULT(new CredentialsValidator(), new DefaultAuthStrategy(ACCOUNT_TYPE_RESOLVER), new DefaultTokenStrategy(), DEFAULT_TYPE_ID, "pelraro.ru", "corp.pelraro.ru",
				"@inbox.ru", "@bk.ru", "@list.ru", "@yandex.ru", "@rambler.ru", "@mail.ua"), 
		OAUTH(new EmailPatternValidator(), createOauthAuthHandler(), createOauthTokenHandler(), OAUTH_TYPE_ID, "gmail.com"), 
		OUTLOOK_OAUTH(new EmailPatternValidator(), new OutlookTokenAuthenticator(ACCOUNT_TYPE_RESOLVER,
				OauthParamsFactory.createAlternateParams()), new AuthRequestFactory(OauthParamsFactory.createAlternateParams()), OUTLOOK_OAUTH_TYPE_ID, "outlook.com"), 
		SMS(new EmailPatternValidator(), new SmsAwareLoginHandler(ACCOUNT_TYPE_RESOLVER), null, 0, "my.com");

		private final EmailValidator2 validator;

		private final AbstractAuthHandler authProcessor;

		private final AbstractAuthHandler tokenProcessor;

		private final Set<String> domains;

		private final int typeId;

		/**
		 * API level 12 and above get OAuthHoneycombStrategy and earlier levels get OAuthStrategy,
		 * both with the default OAuth params.
		 */
		private static AbstractAuthHandler createOauthAuthHandler() {
			BaseOauthParams params = OauthParamsFactory.createDefaultParams();
			if (Build.VERSION.SDK_INT >= 12) {
				return new OAuthHoneycombStrategy(ACCOUNT_TYPE_RESOLVER, params);
			}
			return new OAuthStrategy(ACCOUNT_TYPE_RESOLVER, params);
		}

		private static AbstractAuthHandler createOauthTokenHandler() {
			return new TokenAuthStrategy(OauthParamsFactory.createDefaultParams());
		}

		Type(EmailValidator2 validator, AbstractAuthHandler authProcessor, AbstractAuthHandler tokenProcessor, int typeId,
				String... domains) {
			this.validator = validator;
			this.authProcessor = authProcessor;
			this.tokenProcessor = tokenProcessor;
			// Domains are kept in a set, so duplicates collapse and lookups are exact string
			// matches.
			this.domains = new HashSet<String>();
			this.typeId = typeId;
			for (String domain : domains) {
				this.domains.add(domain);
			}
		}

		public EmailValidator2 getValidator() {
			return this.validator;
		}

		public int getTypeId() {
			return this.typeId;
		}

		@Deprecated
		public AbstractAuthHandler getLegacyAuthProcessor() {
			return this.authProcessor;
		}

		public AbstractAuthHandler getAuthProcessor() {
			return this.authProcessor;
		}

		public AbstractAuthHandler getTokenProcessor() {
			return this.tokenProcessor;
		}

		public static Type getDefault() {
			return DEFAULT;
		}

		/**
		 * Checks DEFAULT, OAUTH, OUTLOOK_OAUTH and SMS in that order and falls back to DEFAULT, so
		 * a null or unlisted domain never fails; "my.com" gives SMS.
		 */
		public static Type fromDomain(String domain) {
			if (DEFAULT.domains.contains(domain)) {
				return DEFAULT;
			} else if (OAUTH.domains.contains(domain)) {
				return OAUTH;
			} else if (OUTLOOK_OAUTH.domains.contains(domain)) {
				return OUTLOOK_OAUTH;
			} else if (SMS.domains.contains(domain)) {
				return SMS;
			}
			return DEFAULT;
		}
	}

	/**
	 * Checks only the address; the password argument is ignored.
	 */
	static class EmailPatternValidator implements EmailValidator2 {
		@Override
		public boolean isValid(String account, String password) {
			return !isBlank(account) && EMAIL_PATTERN.matcher(account).matches();
		}

		@Override
		public boolean isBlank(String email) {
			return TextUtils.isEmpty(email);
		}
	}

	/**
	 * Also requires a non-empty password, so an account resolved to DEFAULT with no stored
	 * password fails validation in getAuthToken.
	 */
	public static class CredentialsValidator implements EmailValidator2 {
		@Override
		public boolean isValid(String account, String password) {
			return !isBlank(account) && !TextUtils.isEmpty(password) && EMAIL_PATTERN.matcher(account).matches();
		}

		@Override
		public boolean isBlank(String email) {
			return TextUtils.isEmpty(email);
		}
	}

	/**
	 * Factory for the "ru.pelraro" type. Both forms start from the package-limited LOGIN intent
	 * and attach the framework response for the activity to answer.
	 */
	private static class DefaultIntentFactory extends IntentFactory {

		@Override
		public Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle bundle) {
			Intent intent = createLoginIntent(context.getPackageName());
			// A prefilled login is copied only when options carry one.
			if (bundle != null && bundle.getString(ADD_ACCOUNT_LOGIN) != null) {
				intent.putExtra(ADD_ACCOUNT_LOGIN, bundle.getString(ADD_ACCOUNT_LOGIN));
			}
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			return intent;
		}

		@Override
		public Intent createIntent(Context context, AccountAuthenticatorResponse response, Account account) {
			Intent intent = createLoginIntent(context.getPackageName());
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			intent.putExtra(Authenticator.ADD_ACCOUNT_LOGIN, account.name);
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of starting another.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			return intent;
		}
	}

	/**
	 * Factory for the "com.my.mail" type. Both forms open the CHOOSE_EMAIL_SERVICE action inside
	 * this package.
	 */
	private static class MyComIntentFactory extends IntentFactory {

		@Override
		public Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle bundle) {
			Intent intent = createBaseIntent(context);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			if (bundle != null) {
				// getBoolean gives false when the key is absent.
				intent.putExtra(REGISTER_NEW_MYCOM_ACCOUNT, bundle.getBoolean(REGISTER_NEW_MYCOM_ACCOUNT));
				if (bundle.getString(EMAIL_SERVICE_TYPE) != null) {
					intent.putExtra(EMAIL_SERVICE_TYPE, bundle.getString(EMAIL_SERVICE_TYPE));
				}
			}
			return intent;
		}

		Intent createBaseIntent(Context context) {
			Intent intent = new Intent();
			intent.setAction("ru.pelraro.auth.CHOOSE_EMAIL_SERVICE");
			intent.setPackage(context.getPackageName());
			return intent;
		}

		@Override
		public Intent createIntent(Context context, AccountAuthenticatorResponse response, Account account) {
			Intent intent = createBaseIntent(context);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			intent.putExtra(Authenticator.ADD_ACCOUNT_LOGIN, account.name);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// EmailServiceTypeHelper receives the intent last, after the common extras are set.
			EmailServiceTypeHelper.applyEmailServiceType(context, intent, account);
			return intent;
		}
	}

	private static abstract class IntentFactory {
		public abstract Intent createIntent(Context context, AccountAuthenticatorResponse response, Bundle bundle);

		public abstract Intent createIntent(Context context, AccountAuthenticatorResponse response, Account account);
	}

	/**
	 * Maps each login request kind to a Type and writes its name into options under
	 * MAILRU_ACCOUNT_TYPE, the key that getTypeForAccount checks first.
	 */
	public static class AccountTypeResolver implements TypeVisitor {

		/**
		 * The auth token type a client app asks for; the mail app's own tokens keep the bare type.
		 */
		public static String resolve(String packageName, String tokenType) {
			// The mail app's package gets tokenType unchanged. Any other package, such as "x.y",
			// gets tokenType followed by TokenUtils.CLIENT_SEPARATOR and "x.y".
			return ClientApp.MAIL.getPackageName().equals(packageName) ? tokenType : tokenType + TokenUtils.CLIENT_SEPARATOR + packageName;
		}

		@Override
		public Type resolveDefault(HttpsAuthorizeLoginRequest request, Bundle options) {
			options.putString(Authenticator.MAILRU_ACCOUNT_TYPE, Type.DEFAULT.toString());
			return Type.DEFAULT;
		}

		@Override
		public Type resolveOauth(GoogleSendAgentRequest request, Bundle options) {
			options.putString(Authenticator.MAILRU_ACCOUNT_TYPE, Type.OAUTH.toString());
			return Type.OAUTH;
		}

		@Override
		public Type resolveSms(MpopCookieLoginRequest request, Bundle options) {
			options.putString(Authenticator.MAILRU_ACCOUNT_TYPE, Type.SMS.toString());
			return Type.SMS;
		}

		@Override
		public Type resolveOutlook(OutlookSendAgentRequest request, Bundle options) {
			options.putString(Authenticator.MAILRU_ACCOUNT_TYPE, Type.OUTLOOK_OAUTH.toString());
			return Type.OUTLOOK_OAUTH;
		}

	}

	/**
	 * Reads the password that getAuthToken placed in options; gives null for a null bundle or a
	 * missing key.
	 */
	static String getPasswordFromBundle(Bundle options) {
		return options != null ? options.getString(BUNDLE_PARAM_PASSWORD_KEY) : null;
	}

}
