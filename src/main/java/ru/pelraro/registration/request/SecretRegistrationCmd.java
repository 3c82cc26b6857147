/*
 * Runs the secret-question registration as a chain of requests that grows as each step succeeds.
 * The constructor queues a RegQstCmd. After each request completes, onRequestCompleted gives it a
 * CommandVisitor, and the visit method for that request's type decides what to queue next. The
 * chain goes from RegQstCmd to CheckCaptchaCmd, but only when the account data carries a cookie,
 * and then to CookieRequest. Failures store the step's error list, and a successful cookie step
 * stores the resulting cookie.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import java.util.List;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.RequestChain;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class SecretRegistrationCmd extends RequestChain {

    /**
     * Only set by the constructor; visit(RegQstCmd) reads its cookie, which is never null-checked
     * here because RegQstCmd is queued only for non-null data.
     */
    private AccountData mAccountData;
    private Context mContext;
    private List<ErrorValues> mErrList;
    /**
     * Tells callers which step was queued last: 0 for the question request, 1 once the captcha
     * check is queued; stays 0 if the data was null.
     */
    private int mCurReqCode = 0;

    /**
     * Initialize object.
     *
     * @param data - information required for the registration of an
     *            account after confirmation.
     */
    public SecretRegistrationCmd(AccountData data, Context context) {
        mAccountData = data;
        mContext = context;
        // With null data no request is queued.
        if (data != null) {
            RegQstCmd regQstCmd = new RegQstCmd(data, context);
            mCurReqCode = 0;
            addRequest(regQstCmd);
        }
    }

    /**
     * The cast throws ClassCastException for any request that does not implement
     * SecretCommandExecution; the request calls back the visit overload matching its own type.
     */
    public void onRequestCompleted(SingleRequest request) {
        ((SecretCommandExecution) request).onExecuteCommand(new CommandVisitor());
    }

    public List<ErrorValues> getErrList() {
        return mErrList;
    }
    
	private String mCookie;
    
	public String getCookie() {
		return mCookie;
	}
	
	private class CommandVisitor implements SecretVisitor {

		/**
		 * An OK status with a null cookie queues nothing more, so the chain stops after this step
		 * with an OK status.
		 */
		public void visit(RegQstCmd regQstCmd) {
			setStatus(regQstCmd.getStatus());
            if (getStatus() == Request.ResponseStatus.OK) {
            	if(mAccountData.getCookie() != null) {
            		CheckCaptchaCmd checkCmd = new CheckCaptchaCmd(mAccountData, mContext);
            		mCurReqCode = 1;
                	addRequest(checkCmd);
            	}
            } else {
            	mErrList = regQstCmd.getErrorList();
            }
		}

		/**
		 * The follow-up cookie request is built from this step's host provider and cookie URL.
		 */
		public void visit(CheckCaptchaCmd checkCaptchaCmd) {
			setStatus(checkCaptchaCmd.getStatus());
            if (checkCaptchaCmd.getStatus() == Request.ResponseStatus.OK) {
            	CookieRequest cookieRequest = 
            			new CookieRequest(mContext, checkCaptchaCmd.getmHostProvider(), checkCaptchaCmd.getCookieUrl());
				addRequest(cookieRequest );
            } else {
            	mErrList = checkCaptchaCmd.getErrorList();
            }
		}

		/**
		 * This step does not call setStatus, so the chain keeps the status from the captcha check;
		 * mCookie stays null unless this status is OK.
		 */
		public void visit(CookieRequest request) {
			if(request.getStatus() == Request.ResponseStatus.OK) {
				mCookie = request.getMpopCookie();
			}
		}
		
	}
	
	public int getCurReqCode() {
		return mCurReqCode;
	}
	
	protected String getLogTag() {
		return null;
	}
}
