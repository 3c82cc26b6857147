/*
 * Lets a request expose and replace its outcome, which is one of the fixed status values declared
 * below.
 */
package ru.pelraro.mailbox.cmd;

public interface ServerRequest {
	
	public Status getStatus();
	public void setStatus(Status status);
	
	static enum Status {
		
	    OK,
		
		NO_AUTH,
		
		FOLDER_ACCESS_DENIED,
		
		ERROR,

		ERROR_CONNECTION_TIMEOUT,

		ERROR_INVALID_LOGIN,

		INVALID,

		NO_MSG,

		ERROR_FOLDER_NOT_EXIST,

		BAD_SESSION,

		CAPCHA
	}
}
