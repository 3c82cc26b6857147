/*
 * Deletes the file at the path given to the constructor when the command runs; a null path does
 * nothing, and the result of the delete is ignored.
 */
package ru.pelraro.mailbox.cmd.server;

import java.io.File;

import ru.pelraro.mailbox.cmd.Command;

public class DeleteFileCommand extends Command {

    private final String path;
    
    public DeleteFileCommand(String path) {
        this.path = path;
    }
    
    @Override
    protected void onExecute() {
        if (path != null) {
            new File(path).delete();

        }
    }

}
