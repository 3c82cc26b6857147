/*
 * A push message with event id 10 that holds a counter. Because it has no service class,
 * `PushMessage.createIntent` returns null for it and no service is started.
 */
package ru.pelraro.util.gcm;

public class CountPush extends PushMessage {

    private int counter;

    public CountPush() {
        super(10);
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    @Override
    public Class getServiceClass() {
        //don't need intent
        return null;
    }

    @Override
    public String toString() {
        return "CountPush [EventId=" + eventId + ", Counter=" + counter + "]";
    }
}
