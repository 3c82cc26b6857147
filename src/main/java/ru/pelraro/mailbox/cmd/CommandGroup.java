package ru.pelraro.mailbox.cmd;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Runs its commands in queue order; commands may be added while the group runs. A command leaves
 * the queue once onExecuteCommand has run it.
 */
public class CommandGroup extends Command {

    private final LinkedBlockingDeque<Command> mCommands = new LinkedBlockingDeque<Command>();

    public void addCommand(Command command) {
        mCommands.addLast(command);
    }

    public void addCommandAtFront(Command command) {
        mCommands.addFirst(command);
    }

    public void removeCommand(Command command) {
        mCommands.remove(command);
    }

    public void removeAllCommands() {
        mCommands.clear();
    }

    @Override
    protected void onExecute() {
        Command command;
        // Peek, not poll: the running command stays in the queue, so cancel() still reaches it. A
        // command added at the front during its run goes next.
        while (!isCancelled() && (command = mCommands.peekFirst()) != null) {
            onExecuteCommand(command);
        }
    }

    protected void onExecuteCommand(Command command) {
        command.execute();
        removeCommand(command);
    }

    @Override
    public void cancel() {
        super.cancel();
        // This cancels the running head and everything queued. Commands added afterwards are not
        // cancelled, but onExecute stops at the next isCancelled check.
        for (Command command : mCommands) {
            command.cancel();
        }
    }
}
