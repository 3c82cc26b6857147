/*
 * Pairs a server response with its handler for a step whose work is done in run(). Because the
 * constructor and run are package-private, construction and running stay within this package.
 */
package ru.pelraro.mailbox.cmd.server;

public abstract class ServerCommandStage {

    private final ServerCommandBase.Response request;
    private final ServerCommandBase.ResponseHandler handler;

    ServerCommandStage(ServerCommandBase.Response request, ServerCommandBase.ResponseHandler handler) {
        this.request = request;
        this.handler = handler;
    }

    protected ServerCommandBase.Response getRequest() {
        return request;
    }

    protected ServerCommandBase.ResponseHandler getHandler() {
        return handler;
    }

    abstract void run();
}
