/*
 * Base for commands that report a server-request status; it starts as OK and is changed by
 * subclasses through setStatus.
 */
package ru.pelraro.mailbox.cmd;

/**
 * Command with error status
 */
public abstract class StatusCommand extends Command implements ServerRequest {

    private Status mStatus;

    public StatusCommand() {
        this.mStatus = Status.OK;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(Status status) {
        this.mStatus = status;
    }

}
