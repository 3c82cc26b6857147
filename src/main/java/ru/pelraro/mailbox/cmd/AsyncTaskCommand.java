/*
 * Runs a wrapped command off the calling thread by handing it to RequestArbitor inside an Android
 * AsyncTask. The outer command's onExecute starts the task, the background thread calls the
 * wrapped command's execute, and the task's completion or cancellation callbacks end in the
 * overridable onAsyncCommandCompleted hook. mRunning is raised when the task is started and
 * cleared in onDone, and isAsyncCmdRunning reports it.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import ru.pelraro.Log;
import ru.pelraro.mailbox.net.RequestArbitor;

@Log.LogConfig(level = Log.Level.I, tag = "AsyncTaskCmd")
public class AsyncTaskCommand extends Command {

    private final static Log LOG = Log.forClass(AsyncTaskCommand.class);
    private final Command mCommand;
    /**
     * Set in onExecute and cleared in onDone.
     */
    private boolean mRunning;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class CommandAsyncTask extends AsyncTask<Command, Void, Void> {
        @Override
        protected Void doInBackground(Command... params) {
            return runCommands(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs the commands one after another on the background thread, in array order; onExecute
         * always passes just the wrapped command.
         */
        protected Void runCommands(Command... params) {
            for (Command command : params) {
                command.execute();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onCommandsFinished(result);
        }

        /**
         * Called on the main thread after doInBackground returns; the hook runs after the base
         * post-execute step.
         */
        protected void onCommandsFinished(Void result) {
            super.onPostExecute(result);
            onAsyncCommandCompleted();
        }

        /**
         * Runs the completion hook on cancellation too, so subclasses see one callback for both
         * outcomes; the base onCancelled(result) is only called on API levels that have it.
         */
        protected void onCommandsCancelled(Void result) {
            onAsyncCommandCompleted();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onCancelled(result);
            }
        }

        @Override
        protected void onCancelled() {
            LOG.debug("AsyncTaskCmd canceled background task...");
        }

        @Override
        protected void onCancelled(Void result) {
            onCommandsCancelled(result);
        }
    }

    /**
     * True from onExecute until onDone.
     */
    public boolean isAsyncCmdRunning() {
        return mRunning;
    }

    public AsyncTaskCommand(Command command) {
        mCommand = command;
    }

    @Override
    protected void onExecute() {
        mRunning = true;
        // The wrapped command travels as the task's parameter array rather than through the field,
        // so runCommands sees the same list doInBackground receives.
        RequestArbitor.executeTask(new CommandAsyncTask(), new Command[]{mCommand});
    }

    @Override
    protected void onDone() {
        mRunning = false;
        super.onDone();
    }

    @Override
    public void cancel() {
        // Cancels both this command and the wrapped one, so a wrapped command still running in the
        // background is flagged too.
        super.cancel();
        mCommand.cancel();
    }

    /**
     * Empty by default; subclasses override it to react on the main thread once the background
     * work has finished or been cancelled.
     */
    protected void onAsyncCommandCompleted() {

    }

    public Command getmCommand() {
		return mCommand;
	}

	@Override
    public String toString() {
        return "Async " + mCommand;
    }
}
