/*
 * Runs a group of commands and keeps the group's status in step with each executed server request.
 * When a server command reports NO_AUTH or BAD_SESSION, it keeps that command in the group and
 * queues an auth command at the front. BAD_SESSION first calls ServerCommand.pullServer with the
 * command's profile. Subclasses supply the auth command and react once it has run.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;

@Log.LogConfig(level = Log.Level.V, tag = "AuthorizedCommand")
public abstract class AuthorizedCommand extends CommandGroup implements ServerRequest {
	
	private static final Log LOG = Log.forClass(AuthorizedCommand.class);
	/**
	 * Starts as OK and is overwritten by the status of each executed server request, so it holds
	 * the status of the latest one.
	 */
	private ServerRequest.Status mStatus = Status.OK;
    /**
     * Remembered so onExecuteCommand can tell the auth command apart from ordinary children and
     * call onAuthCmdCompleted after it.
     */
    private Command mAuthCmd;

	@Override
	public ServerRequest.Status getStatus() {
		return mStatus;
	}

   

    @Override
    public void setStatus(ServerRequest.Status status) {
		mStatus = status;
	}

	public abstract long getFolderIDforLoginRequest();

	@Override
	protected void onExecuteCommand(Command cmd) {
		if (cmd instanceof ServerCommandBase) {
			ServerCommandBase command = (ServerCommandBase) cmd;
			command.execute();
            onSetStatusFromExecutedCommand(command);
            // pullServer runs before onNoAuth, so a bad session is handed on before the auth
            // command is queued.
            if(command.getStatus() == Status.BAD_SESSION) {
                ServerCommand.pullServer(command.getContext(), command.getStatus(), ((ServerCommandBase) cmd).getMailboxContext().getProfile());
            }
			if (command.getStatus() == Status.NO_AUTH || command.getStatus() == Status.BAD_SESSION) {
				onNoAuth(command);
            } else {
                // Only a command that did not fail auth is removed; a failed one stays in the
                // group behind the auth command.
                removeCommand(cmd);
			}
        } else if(cmd == mAuthCmd) {
            super.onExecuteCommand(cmd);
            onAuthCmdCompleted(cmd);
        } else if (cmd instanceof ServerRequest) {
            super.onExecuteCommand(cmd);
            onSetStatusFromExecutedCommand((ServerRequest) cmd);
        } else {
            super.onExecuteCommand(cmd);
		}
	}

    protected void onNoAuth(ServerCommandBase command) {
        // A fresh auth command is requested on every auth failure, replacing the one remembered
        // before.
        mAuthCmd = getAuthCommand();
        addCommandAtFront(mAuthCmd);
    }

    protected abstract Command getAuthCommand();

    protected abstract void onAuthCmdCompleted(Command cmd);

    protected void onSetStatusFromExecutedCommand(ServerRequest command) {
        setStatus(command.getStatus());
    }

}
