/*
 * Mutable holder for a mail account's server settings: incoming type, host, port and SSL flag;
 * outgoing host, port, SSL flag and an optional separate login; plus credentials and an OAuth
 * token with a flag choosing it. Accessors are plain getters and setters with no validation, so
 * any port value or null host is kept as given.
 */
package ru.pelraro.auth.request;

public class MailServerParameters {

	/**
	 * getValue gives the lowercase protocol name, e.g. IMAP yields "imap", for places that need
	 * the string form.
	 */
	public enum INCOMING_SERVER_TYPE {IMAP("imap"), POP3("pop3");

		private final String value;
		private INCOMING_SERVER_TYPE(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
	
	private INCOMING_SERVER_TYPE incomingType;
	private String incomingHost;
	private int incomingPort;
	private boolean incomingSsl;
	
	private String outgoingHost;
	private int outgoingPort;
	private boolean outgoingSsl;
	/**
	 * Neither constructor sets this; it stays null until setOutgoingLogin is called.
	 */
	private String outgoingLogin;
	
	private String login;
	private String password;
	private String oauthToken;
	/**
	 * Defaults to false and is stored apart from oauthToken, so setting a token does not turn it
	 * on.
	 */
	private boolean useOauth;

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public boolean isUseOauth() {
		return useOauth;
	}

	public void setUseOauth(boolean useOauth) {
		this.useOauth = useOauth;
	}

	/**
	 * Credentials-only form: server fields keep Java defaults, so type and hosts are null, ports 0
	 * and SSL flags false until set.
	 */
	public MailServerParameters(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * Full form for manual setup; the OAuth fields and outgoingLogin still stay at null and false
	 * here.
	 */
	public MailServerParameters(INCOMING_SERVER_TYPE incomingType,
			String incomingHost, int incomingPort, boolean incomingSsl,
			String outgoingHost, int outgoingPort, boolean outgoingSsl,
			String login, String password) {
		super();
		this.incomingType = incomingType;
		this.incomingHost = incomingHost;
		this.incomingPort = incomingPort;
		this.incomingSsl = incomingSsl;
		this.outgoingHost = outgoingHost;
		this.outgoingPort = outgoingPort;
		this.outgoingSsl = outgoingSsl;
		this.login = login;
		this.password = password;
	}

	public String getOutgoingLogin() {
		return outgoingLogin;
	}

	public void setOutgoingLogin(String outgoingLogin) {
		this.outgoingLogin = outgoingLogin;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public INCOMING_SERVER_TYPE getIncomingType() {
		return incomingType;
	}

	public void setIncomingType(INCOMING_SERVER_TYPE incomingType) {
		this.incomingType = incomingType;
	}

	public String getIncomingHost() {
		return incomingHost;
	}

	public void setIncomingHost(String incomingHost) {
		this.incomingHost = incomingHost;
	}

	public int getIncomingPort() {
		return incomingPort;
	}

	public void setIncomingPort(int incomingPort) {
		this.incomingPort = incomingPort;
	}

	public boolean isIncomingSsl() {
		return incomingSsl;
	}

	public void setIncomingSsl(boolean incomingSsl) {
		this.incomingSsl = incomingSsl;
	}

	public String getOutgoingHost() {
		return outgoingHost;
	}

	public void setOutgoingHost(String outgoingHost) {
		this.outgoingHost = outgoingHost;
	}

	public int getOutgoingPort() {
		return outgoingPort;
	}

	public void setOutgoingPort(int outgoingPort) {
		this.outgoingPort = outgoingPort;
	}

	public boolean isOutgoingSsl() {
		return outgoingSsl;
	}

	public void setOutgoingSsl(boolean outgoingSsl) {
		this.outgoingSsl = outgoingSsl;
	}

}
