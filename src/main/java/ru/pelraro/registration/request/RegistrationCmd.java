/*
 * Runs the phone-based registration as a chain: signup first, then a request for the verification
 * code once signup succeeds. Each completed request goes to an inner visitor, which copies its
 * status and errors onto the chain and decides whether to queue the next request. requestCode
 * shows how far the chain got: 0 while only signup is queued, 1 once signup returned OK and the
 * token request was added.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import java.util.ArrayList;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.auth.request.RequestChain;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;

public class RegistrationCmd extends RequestChain {

    private AccountData mAccountData;
    private Context mContext;
    private ArrayList<ErrorValues> mErrorList;
    private int requestCode = 0;
    private Request.ResponseStatus mStatus;

    public RegistrationCmd(AccountData accountData, Context context) {
        mAccountData = accountData;
        mContext = context;
        // With null account data nothing is queued, and the status stays null.
        if (accountData != null) {
            requestCode = 0;
            addRequest(createRegCodeCmd(accountData, context));
        }
    }

    RegCodeCmd createRegCodeCmd(AccountData accountData, Context context) {
        return new RegCodeCmd(accountData, context);
    }

    @Override
    public void onRequestCompleted(SingleRequest completedRequest) {
        // The cast needs every request in the chain to implement CommandExecution; both requests
        // added here, RegCodeCmd and RegTokenCmd, do.
        final CommandExecution command = (CommandExecution) completedRequest;
        command.onExecuteCommand(new CommandVisitor());
    }

    RegTokenCmd createRegTokenCmd(AccountData accountData, Context context) {
        return new RegTokenCmd(accountData, context);
    }

    public int getRequestCode() {
        return requestCode;
    }

    private class CommandVisitor implements Visitor {
        @Override
        public void visit(RegCodeCmd code) {
            // Only a successful signup queues the token request, which reads the id that
            // RegCodeCmd wrote into the shared AccountData.
            if (code.getStatus() == Request.ResponseStatus.OK) {
                requestCode = 1;
                RegTokenCmd regTokenCmd = createRegTokenCmd(mAccountData, mContext);
                addRequest(regTokenCmd);
            } else {
                mErrorList = code.getErrorList();
            }
            setStatus(code.getStatus());
        }

        @Override
        public void visit(RegTokenCmd token) {
            setStatus(token.getStatus());
            // Copied even on success, so a successful token request leaves the chain's list null.
            setErrorList(token.getErrorList());
        }
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }

    public void setErrorList(ArrayList<ErrorValues> errorList) {
        this.mErrorList = errorList;
    }

    @Override
    public void setStatus(Request.ResponseStatus status) {
        mStatus = status;
    }

    @Override
    public Request.ResponseStatus getStatus() {
        return mStatus;
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
