package ru.pelraro.mailbox.cmd;

/**
 * A unit of work: execute() runs onExecute (unless cancelled) and then onDone, on the calling
 * thread.
 */
public abstract class Command {

    /**
     * Volatile, so a cancel from another thread is seen by a running execute.
     */
    private volatile boolean mCancelled;

    public void execute() {
        if (!isCancelled()) {
            onExecute();
        }
        // onDone runs even after a cancel, so a command's completion step always happens.
        onDone();
    }

    protected abstract void onExecute();

    protected void onDone() {
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
