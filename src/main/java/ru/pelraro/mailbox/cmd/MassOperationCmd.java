/*
 * Base for server commands that apply one operation to many ids. startCommands turns the ids into
 * child commands from createCommand, with at most MAX_BATCH_SIZE ids per command. The base
 * constructor does not call startCommands, so subclasses call it once their own fields are set.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.V, tag = "MassOperationCmd")
public abstract class MassOperationCmd extends ServerCommand {

    private static final Log log = Log.forClass(MassOperationCmd.class);
    private static final int MAX_BATCH_SIZE = 100;
    protected final String[] items;

    protected MassOperationCmd(Context context, MailboxContext mailboxContext, String... items) {
        super(context, mailboxContext);
        this.items = items;
    }

    // Large id lists are sent as several commands of at most MAX_BATCH_SIZE ids each
    protected void startCommands() {
        // Exactly 100 ids still go as a single command.
        if (exceedsBatchSize()) {
            for (String[] batch : splitIntoBatches()) {
                addCommand(createCommand(batch));
            }
        } else {
            addCommand(createCommand(items));
        }
    }

    private boolean exceedsBatchSize() {
        return items.length > MAX_BATCH_SIZE;
    }

    /**
     * Cuts items into consecutive chunks of MAX_BATCH_SIZE. For 250 ids, iterations is 3 and the
     * chunks are [0,100), [100,200) and [200,250).
     */
    private List<String[]> splitIntoBatches() {
        List<String[]> batches = new ArrayList<>();
        int counter = 0;
        int iterations = (items.length / MAX_BATCH_SIZE) + 1;
        for (int index = 0; counter < iterations && index <= items.length; counter++, index += MAX_BATCH_SIZE) {
            batches.add(copyRange(items, index, index + MAX_BATCH_SIZE));
        }
        return batches;
    }

    /**
     * Copies original[from, to), with to clamped to the array length. from must not exceed the
     * clamped to, or the new array size would be negative.
     */
    private static String[] copyRange(String[] original, int from, int to) {
        if (to > original.length) {
            to = original.length;
        }
        int copiedLength = to - from;
        String[] copy = new String[copiedLength];
        for (int i = 0, j = from; j < to; i++, j++) {
            copy[i] = original[j];
        }
        return copy;
    }

    protected abstract Command createCommand(String... items);
}
