/*
 * Instrumentation tests for how server requests behave when two requests run at the same time and
 * authentication fails. Each concurrent test posts one message to a HandlerThread, which submits
 * requests to RequestArbitor with completion listeners. Each listener sets its flag and notifies
 * the test monitor. The test thread waits on that monitor until both flags are set, then asserts
 * on the outcome. The last test runs a request synchronously with a child that always reports
 * NO_AUTH.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import ru.pelraro.mailbox.cmd.server.MailListCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.ServerCommandTestBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.mailbox.net.RequestArbitor;

public class MailboxCommandTest extends ServerCommandTestBase{
	
	public void testTwoAccountsSucceed() throws Exception {
		final AtomicBoolean commandRequest1Completed = new AtomicBoolean(false);
		final AtomicBoolean commandRequest2Completed = new AtomicBoolean(false);
		final AtomicBoolean detectedError = new AtomicBoolean(false);
		MailboxProfile profile = getProfile();
		// Stores an auth token for the profile's account under the "ru.pelraro" token type before the
		// requests start.
		AccountManager.get(getInstrumentation().getContext()).setAuthToken(new Account(profile.getLogin(), "com.my.mail"), "ru.pelraro", "asdfasdfasdfadfasd");
		final MailboxContext mockMailContext1 = new BaseMailboxContext(profile);
		final MailboxContext mockMailContext2 = new BaseMailboxContext(profile);
		// Each request gets its own BaseMailboxContext built from the same profile, so the two run
		// as separate requests for one account.
		final MailListCommand listCommand1 = new MailListCommand(getInstrumentation().getTargetContext(), mockMailContext1, 1 * 60, 0, 0);
		final MailListCommand listCommand2 = new MailListCommand(getInstrumentation().getTargetContext(), mockMailContext2, 1 * 60, 0, 0);
		// Requests are submitted from a looper thread because the test thread itself is about to
		// block in wait.
		HandlerThread ht = new HandlerThread("Test");
		ht.start();
		Handler handler = new Handler(ht.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// createRequest wraps the list command in an authorized request bound to the first
				// mail context.
				RequestArbitor.getInstance().executeWithCallback(ServerCommand.createRequest(getInstrumentation().getTargetContext(), mockMailContext1, listCommand1), new RequestArbitor.CompletionListener() {
					
					@Override
					public void onCommandComplete(Command cmd) {
						commandRequest1Completed.set(true);
						// The flag is set before notifyAll, so the waiting loop sees it when it
						// rechecks after waking.
						synchronized(MailboxCommandTest.this) {
							MailboxCommandTest.this.notifyAll();
						}
					}
				});
				RequestArbitor.getInstance().executeWithCallback(ServerCommand.createRequest(getInstrumentation().getTargetContext(), mockMailContext2, listCommand2), new RequestArbitor.CompletionListener() {
					
					@Override
					public void onCommandComplete(Command cmd) {
						commandRequest2Completed.set(true);
						synchronized(MailboxCommandTest.this) {
							MailboxCommandTest.this.notifyAll();
						}
					}
				});
			}
			
		};
		handler.sendEmptyMessage(0);
		synchronized(this) {
			// Loops because a wake-up may come from either request alone; both flags must be true
			// before asserting.
			while(!commandRequest1Completed.get() || !commandRequest2Completed.get()) {
				Log.d(getName(), "waits for completion");
				wait();
			}
		}
		assertTrue(!detectedError.get());
		assertTrue(listCommand1.getStatus() == ServerRequest.Status.OK);
		assertTrue(listCommand2.getStatus() == ServerRequest.Status.OK);
		
	}
	
	public void testNoAuthRetry() throws Exception {
		final AtomicBoolean commandRequest1Completed = new AtomicBoolean(false);
		final AtomicBoolean commandRequest2Completed = new AtomicBoolean(false);
		final AtomicBoolean hasNoAuth = new AtomicBoolean(false);
		MailboxProfile profile = getProfile();

		AccountManager.get(getInstrumentation().getContext()).setAuthToken(new Account(profile.getLogin(), "com.my.mail"), "ru.pelraro", "asdfasdfasdfadfasd");
		
		final MailboxContext mockMailContext1 = new BaseMailboxContext(profile);
		final MailboxContext mockMailContext2 = new BaseMailboxContext(profile);
		// Separate monitor used only to hold the second request's connection until the first
		// request finishes.
		final Object lock = new Object();
		final MailListCommand listCommand1 = new MailListCommand(getInstrumentation().getTargetContext(), mockMailContext1, 1 * 60, 0, 0);
		final MailListCommand listCommand2 = new MailListCommand(getInstrumentation().getTargetContext(), mockMailContext2, 1 * 60, 0, 0) {
			
			/**
			 * holds this request until the first request has completed or no-auth was seen
			 */
			@Override
			protected void configureConnection(HttpURLConnection conn) throws BadSessionException {
				super.configureConnection(conn);
				synchronized(lock) {
					try {
						// Skips the wait once a no-auth has already been seen. Otherwise the
						// connection blocks until the first request's completion listener calls
						// lock.notify.
						if(!hasNoAuth.get()) {
							Log.d(MailboxCommandTest.this.getName(), "Wait first request");
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
		};
		HandlerThread ht = new HandlerThread("Test");
		ht.start();
		Handler handler = new Handler(ht.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				RequestArbitor.getInstance().executeWithCallback(ServerCommand.createRequest(getInstrumentation().getTargetContext(), mockMailContext1, listCommand1), new RequestArbitor.CompletionListener() {
					
					@Override
					public void onCommandComplete(Command cmd) {
						commandRequest1Completed.set(true);
						synchronized(MailboxCommandTest.this) {
							MailboxCommandTest.this.notifyAll();
							// The lock is taken while still inside the test monitor, so the test
							// thread is woken and the held second request is released in one
							// listener call.
							synchronized(lock) {
								Log.d(MailboxCommandTest.this.getName(), "notify second request");
								lock.notify();
							}
						}
					}
				});
				// Built by hand instead of through createRequest so onNoAuth can be overridden to
				// record that the auth path was taken.
				ServerCommand sc = new ServerCommand(getInstrumentation().getTargetContext(), mockMailContext2) {

					@Override
					protected void onNoAuth(ServerCommandBase command) {
						// super runs first so the auth command is still queued before the flag is
						// set.
						super.onNoAuth(command);
						hasNoAuth.set(true);
						
					}
					
				};
				sc.addCommand(listCommand2);
				RequestArbitor.getInstance().executeWithCallback(sc, new RequestArbitor.CompletionListener() {
					
					@Override
					public void onCommandComplete(Command cmd) {
						commandRequest2Completed.set(true);
						synchronized(MailboxCommandTest.this) {
							MailboxCommandTest.this.notifyAll();
						}
					}
				});
			}
			
		};
		handler.sendEmptyMessage(0);
		synchronized(this) {
			while(!commandRequest1Completed.get() || !commandRequest2Completed.get()) {
				Log.d(getName(), "waits for completion");
				wait();
			}
		}
		// Passes only if the second request reported NO_AUTH or BAD_SESSION at least once.
		assertTrue(hasNoAuth.get());
		
		
	}
	
	public void testBadSessionRetry() throws Exception {
		final AtomicBoolean commandRequest1Completed = new AtomicBoolean(false);
		final AtomicBoolean commandRequest2Completed = new AtomicBoolean(false);
		final AtomicBoolean failed = new AtomicBoolean(false);
		// Shared by both batches: once either batch finishes its auth command, reading a response
		// body is allowed for both.
		final AtomicBoolean authorized = new AtomicBoolean(false);
		final MailboxContext mockMailContext1 = new BaseMailboxContext(getProfile());
		final MailboxContext mockMailContext2 = new BaseMailboxContext(getProfile());
		
		// Fails the test if a response body is read before any auth command has completed, with
		// the current auth token in the message.
		final MailListCommand listCommand1 = new MailListCommand(getInstrumentation().getTargetContext(), mockMailContext1, 1 * 60, 0, 0) {

			@Override
			protected byte[] readBody(InputStream input) throws IOException {
				if(!authorized.get()) {
					Assert.fail("request sent with empty session " + getAuthToken());
				}
				return super.readBody(input);
			}
			
			
		};
		final MailListCommand listCommand2 = new MailListCommand(getInstrumentation().getTargetContext(), mockMailContext2, 1 * 60, 0, 0) {

			@Override
			protected byte[] readBody(InputStream input) throws IOException {
				if(!authorized.get()) {
					Assert.fail("request sent with empty session " + getAuthToken());
				}
				return super.readBody(input);
			}
			
			
		};
		HandlerThread ht = new HandlerThread("Test");
		ht.start();
		Handler handler = new Handler(ht.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The batch records the end of its auth command by setting authorized after the
				// base handling.
				BatchRequest sc1 = new BatchRequest(getInstrumentation().getTargetContext(), mockMailContext1, listCommand1) {

					@Override
					protected void onAuthCmdCompleted(Command cmd) {
						super.onAuthCmdCompleted(cmd);
						authorized.set(true);
						
					}
					
				};
				RequestArbitor.getInstance().executeWithCallback(sc1, new RequestArbitor.CompletionListener() {
					
					@Override
					public void onCommandComplete(Command cmd) {
						commandRequest1Completed.set(true);
						synchronized(MailboxCommandTest.this) {
							MailboxCommandTest.this.notifyAll();
						}
					}
				});
				BatchRequest sc2 = new BatchRequest(getInstrumentation().getTargetContext(), mockMailContext2, listCommand2) {

					@Override
					protected void onAuthCmdCompleted(Command cmd) {
						super.onAuthCmdCompleted(cmd);
						authorized.set(true);
						
					}
					
				};
				RequestArbitor.getInstance().executeWithCallback(sc2, new RequestArbitor.CompletionListener() {
					
					@Override
					public void onCommandComplete(Command cmd) {
						commandRequest2Completed.set(true);
						synchronized(MailboxCommandTest.this) {
							MailboxCommandTest.this.notifyAll();
						}
					}
				});
			}
			
		};
		handler.sendEmptyMessage(0);
		synchronized(this) {
			while(!commandRequest1Completed.get() || !commandRequest2Completed.get()) {
				Log.d(getName(), "waits for completion");
				wait();
			}
		}
		assertTrue(!failed.get());
		assertTrue(listCommand1.getStatus() == ServerRequest.Status.OK);
		assertTrue(listCommand2.getStatus() == ServerRequest.Status.OK);
		
		
	}

    public void testErrorStatusForMissingAuth() throws Exception {
        // The stubbed child always reports NO_AUTH. The test expects the wrapping authorized
        // request to end with ERROR instead of OK or NO_AUTH.
        final AuthorizedCommand command = ServerCommand.createRequest(getInstrumentation().getTargetContext(), new MockMailContext(getProfile(), 0), new StubNoAuthCommand());
        command.execute();
        assertEquals(ServerRequest.Status.ERROR, command.getStatus());
    }
	
	
	/**
	 * ServerCommand that adds each given operation as a child in argument order.
	 */
	private class BatchRequest extends ServerCommand {


		public BatchRequest(Context context, MailboxContext mailboxContext, ServerCommandBase... operations) {
			super(context, mailboxContext);
			for (ServerCommandBase serverCommandBase : operations) {
				addCommand(serverCommandBase);
				
			}
		}
		
	}

    private final class StubNoAuthCommand extends ServerCommandBase {

        private StubNoAuthCommand() {
            // Uses its own MockMailContext, separate from the one passed to createRequest in the
            // test.
            super(MailboxCommandTest.this.getInstrumentation().getTargetContext(), new MockMailContext(MailboxCommandTest.this.getProfile(), 0));
        }

        /**
         * Returns NO_AUTH whatever happened during execution, so every run of this stub takes the
         * authorization path.
         */
        @Override
        public ServerRequest.Status getStatus() {
            return ServerRequest.Status.NO_AUTH;
        }

        /**
         * Executes nothing, so no network request is made.
         */
        @Override
        protected void onExecute() {

        }

        @Override
        protected void handleResult(Response response) {

        }

        @Override
        protected Uri buildUri(Uri.Builder uriBuilder) throws BadSessionException {
            return null;
        }
    }
}
