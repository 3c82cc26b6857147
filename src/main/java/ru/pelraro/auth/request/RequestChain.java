/*
 * Runs queued SingleRequests one after another, passing each to onRequestCompleted and copying its
 * status to the chain. The first request whose status is not OK stops the run and empties the
 * queue.
 */
package ru.pelraro.auth.request;

import java.util.LinkedList;

public abstract class RequestChain extends Request {

    private LinkedList<SingleRequest> requestList = new LinkedList<SingleRequest>();
    private SingleRequest lastExecutedRequest;

    public abstract void onRequestCompleted(SingleRequest request);

    public void addRequest(SingleRequest request) {
        requestList.add(request);
    }

    public void removeAllRequests() {
        requestList.clear();
    }

    @Override
    public void executeRequest() {
        // poll removes each request, so one run uses up the queue; an empty queue leaves the
        // chain's status untouched.
        SingleRequest request = requestList.poll();
        while (request != null) {
            request.executeRequest();
            lastExecutedRequest = request;
            onRequestCompleted(request);
            setStatusFromPrevious(request);
            if (request.getStatus() == ResponseStatus.OK) {
                request = requestList.poll();
            } else {
                //stop execution on error
                request = null;
                removeAllRequests();
            }
        }
    }

    //Can be overridden to define complex statuses
    protected void setStatusFromPrevious(SingleRequest request) {
        setStatus(request.getStatus());
    }

    public SingleRequest getLastExecutedRequest() {
        return lastExecutedRequest;
    }

}
