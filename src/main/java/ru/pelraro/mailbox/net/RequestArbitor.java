/*
 * Schedules server commands on AsyncTask threads through one shared instance. Queued commands are
 * wrapped, pushed onto a stack and started one per processQueue call, so the newest pending
 * command starts first. Each completion removes the command from runningCommands and then either
 * starts another or, when nothing is pending or running, calls onReadyRestart. executeAsync
 * instead runs one standalone active command, and only when the queue and running set are both
 * empty. The ArbitorListener must be set before commands finish or executeAsync is refused, since
 * those paths call it without a null check.
 */
package ru.pelraro.mailbox.net;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Executor;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.ServerCommand;

@Log.LogConfig(tag = "RequestArbitor", level = Log.Level.V)
public class RequestArbitor {

    private static RequestArbitor instance;
    private static final Log LOG = Log.forClass(RequestArbitor.class);

    /**
     * A Stack, so pending commands run last-in, first-out.
     */
    private final Stack<AsyncTaskCommand> pendingQueue = new Stack<AsyncTaskCommand>();
    /**
     * Queued commands that have started and not yet finished; the active command from executeAsync
     * is never added.
     */
    private final Set<AsyncTaskCommand> runningCommands = Collections.synchronizedSet(new HashSet<AsyncTaskCommand>());
    /**
     * Standalone command from executeAsync; cleared when it completes.
     */
    private AsyncTaskCommand activeCommand;
    /**
     * While true, enqueue drops new commands and finishing commands do not start pending ones.
     */
    private boolean suspended;
    private ArbitorListener listener;

    public static synchronized RequestArbitor getInstance() {
        if (null == instance) {
            instance = new RequestArbitor();
        }
        return instance;
    }

    /**
     * Forgets pending and running commands without cancelling them.
     */
    public void clear() {
        pendingQueue.clear();
        runningCommands.clear();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (this.suspended) {
        }
    }

    private boolean isSuspended() {
        return suspended;
    }

    public void executeCommand(final ServerCommand command) {
        executeWithCallback(command, null);
    }

    public void executeWithCallback(final ServerCommand command, final CompletionListener listener) {
        enqueue(command, listener);
    }

    /**
     * Wrapped with removeOnFinish true, so completion calls onCommandFinished and frees a running
     * slot.
     */
    private void enqueue(Command command, final CompletionListener listener) {
        if (!isSuspended()) {
        	AsyncTaskCommand wrappedCommand = wrapCommand(command, listener, true); 
            pendingQueue.push(wrappedCommand);
            processQueue();
            onQueueChanged();
        }
    }

    public void executeAsync(ServerCommand command, final CompletionListener listener, Runnable onStarted) {
        // Replaces activeCommand even when the command is refused and reported through
        // onCommandCancelled.
        activeCommand = wrapCommand(command, listener, false);
        if (pendingQueue.isEmpty() && runningCommands.size() == 0) {
            // onStarted runs on the calling thread before execute.
            onStarted.run();
            activeCommand.execute();
        } else {
            this.listener.onCommandCancelled(activeCommand);
            onQueueChanged();
        }
    }

    private AsyncTaskCommand wrapCommand(Command command, final CompletionListener listener, final boolean removeOnFinish) {
        return new AsyncTaskCommand(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                super.onAsyncCommandCompleted();
                // The identity check keeps an earlier command from clearing the command of a later
                // executeAsync.
                if (activeCommand == this) {
                    activeCommand = null;
                }
                if (null != listener) {
                    listener.onCommandComplete(getmCommand());
                }
                if (removeOnFinish) {
                    onCommandFinished(this);
                }
            }
        };
    }

    private void onQueueChanged() {
    }

    private void processQueue() {
        // Starts a command while at most 5 are running, so up to 6 can run at once; each call
        // starts at most one.
        if (runningCommands.size() <= 5) {
            if (!pendingQueue.isEmpty()) {
                AsyncTaskCommand nextCommand = pendingQueue.pop();
                if (null != nextCommand) {
                    nextCommand.execute();
                    runningCommands.add(nextCommand);
                }
            }
        }
        // Reports an existing active command to the listener whenever the queue is processed; this
        // call does not stop it.
        if (activeCommand != null) {
            listener.onCommandCancelled(activeCommand);
        }
        onQueueChanged();
    }

    public void onCommandFinished(AsyncTaskCommand command) {
        if (runningCommands.remove(command)) {
        }
        if (!isSuspended()) {
            // Nothing is pending or running after this completion.
            if (pendingQueue.isEmpty() && runningCommands.isEmpty()) {
                listener.onReadyRestart();
            } else {
                processQueue();
            }
            onQueueChanged();
        }
    }

    public void setListener(ArbitorListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the active command and every running queued command, then drops the pending ones.
     */
    public void cancel() {
        if (null != activeCommand) {
            activeCommand.cancel();
        }
        cancelAll();
    }

    public void cancelAll() {
        for (AsyncTaskCommand command : runningCommands) {
            command.cancel();
        }
        clear();
    }

    @SuppressWarnings("rawtypes")
    public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        if (supportsThreadPoolExecutor()) {
            final Class<?> asyncTaskClass = task.getClass();
            try {

                final Field executor = asyncTaskClass.getField("THREAD_POOL_EXECUTOR");
                final Method executeOnExecutorMethod = asyncTaskClass.getMethod("executeOnExecutor", Executor.class, Object[].class);
                executeOnExecutorMethod.invoke(task, executor.get(task), params);

            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        } else {
            task.execute(params);
        }
    }

    private static boolean supportsThreadPoolExecutor() {
        return Build.VERSION.SDK_INT > 10;  // VERSION_CODES.Gingerbread_MR1
    }

    /**
     * onReadyRestart fires when a queued command finishes and nothing is pending or running.
     * onCommandCancelled reports a refused or already-active command.
     */
    public interface ArbitorListener {
        void onReadyRestart();

        void onCommandCancelled(Command command);
    }

    /**
     * Notified with the wrapped Command after each command completes; may be null.
     */
    public interface CompletionListener {
        void onCommandComplete(Command command);
    }
}
