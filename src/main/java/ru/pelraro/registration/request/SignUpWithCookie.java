/*
 * Runs a registration check with a previously obtained cookie and, when it succeeds, fetches a new
 * cookie. The constructor queues a RegCheckCmd; each completed request receives a Visitor, which
 * either queues a CookieRequest built from the check's host and URL or stores the check's error
 * list. The chain status is set only from the check result, and the fetched cookie is exposed
 * through getCookie.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import java.util.ArrayList;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.RequestChain;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class SignUpWithCookie extends RequestChain {

    private final Context mContext;
    private ArrayList<ErrorValues> mErrList;
    private String mCookie;
    
    /**
     * Initialize object.
     * @param context - context.
     * @param data - information required for the registration of an
     *            account after confirmation.
     * @param cookie - cookie passed to the registration check request.
     */
    public SignUpWithCookie(Context context,AccountData data, String cookie) {
    	mContext = context;
    	// Data and cookie go to the check request without a null check.
    	RegCheckCmd regCheckCmd = new RegCheckCmd(context,data, cookie);
		addRequest(regCheckCmd);
    }

    /**
     * A request that does not implement SignupExecution throws ClassCastException here.
     */
    public void onRequestCompleted(SingleRequest request) {
        ((SignupExecution) request).onExecuteCommand(new Visitor());
    }
    

    /**
     * With this override the only status change is the explicit setStatus in visit(RegCheckCmd),
     * so the CookieRequest result never alters the chain status.
     */
    @Override
	protected void setStatusFromPrevious(SingleRequest request) {
		// keeps the chain status unchanged
	}
    
    public ArrayList<ErrorValues> getErrorList() {
        return mErrList;
    }
    
    public String getCookie() {
        return mCookie;
    }
    
    protected String getLogTag() {
        return null;
    }
    
    private class Visitor implements SignupVisitor {

    	/**
    	 * On failure no cookie request is queued, and getErrorList then returns the check's
    	 * errors; it stays null after success.
    	 */
    	public void visit(RegCheckCmd regCheckCmd) {
    		setStatus(regCheckCmd.getStatus());
           if(regCheckCmd.getStatus() == Request.ResponseStatus.OK) {
        	   CookieRequest cookieRequest =
           			new CookieRequest(mContext, regCheckCmd.getmHostProvider(), regCheckCmd.getCookieUrl());
				addRequest(cookieRequest);
           } else {
        	   mErrList = regCheckCmd.getErrorList(); 
           }
		}

		/**
		 * mCookie is set only on an OK response, so getCookie returns null when the cookie fetch
		 * fails.
		 */
		public void visit(CookieRequest request) {
			if(request.getStatus() == Request.ResponseStatus.OK) {
				mCookie = request.getMpopCookie();
			}
		}

	}
}
