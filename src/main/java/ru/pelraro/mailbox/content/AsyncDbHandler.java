/*
 * Runs ORMLite DAO queries, inserts, updates, deletes and batched custom requests on one
 * background looper thread that all instances share. Results come back either as callbacks on the
 * main thread or as return values to callers that block until the worker answers. Each start or
 * blocking call wraps its arguments in an InfoHolder, records it in the pending set and posts it
 * to WorkerHandler. The worker fills the holder's result fields, then either posts the holder back
 * to this handler or stores a CommonResponse under its token and wakes waiters on mLock. A failure
 * other than SQLException marks the handler interrupted, answers every pending request with an
 * error and drops the shared looper.
 */
package ru.pelraro.mailbox.content;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.I, tag = "AsyncDbHandler")
public class AsyncDbHandler extends Handler {

	/**
	 * Shared by every instance and created lazily under the class lock. It is set back to null
	 * when a worker fails, so the next handler constructed starts a fresh thread.
	 */
	private static Looper sLooper;

	private static final Log LOG = Log.forClass(AsyncDbHandler.class);

	/**
	 * Set on the worker thread after a failure other than SQLException and read by blocking
	 * callers on other threads, hence volatile. Nothing in this class resets it, so it stays true
	 * for this instance.
	 */
	volatile boolean mInterrupted = false;

	/**
	 * Requests posted but not yet answered, guarded by mLock, so that all of them can be failed at
	 * once if the worker breaks. Holders compare by identity because InfoHolder does not override
	 * equals.
	 */
	private Set<InfoHolder<?, ?>> mRequests = new HashSet<InfoHolder<?, ?>>();

	private static final int MSG_INSERT = 0x01;

	private static final int MSG_QUERY = 0x02;

	private static final int MSG_UPDATE = 0x03;

	private static final int MSG_DELETE = 0x04;

	private static final int MSG_CUSTOM = 0x05;

	/**
	 * ORed into a type code to mark a blocking request; the low four bits keep the plain type.
	 */
	private static final int MSG_BLOCK_OFFSET = 0x10;

	/**
	 * Guards mRequests and mResponses, and is the monitor that blocked callers wait on.
	 */
	private final java.lang.Object mLock = new Object();

	private final Handler mThreadedHandler;

	/**
	 * Supplies tokens for blocking calls, starting at 1; asynchronous calls use the token the
	 * caller passes instead.
	 */
	private final AtomicInteger mTokenGenerator;

	/**
	 * Answers for blocking calls, keyed by token; an entry lives from putResponse until its
	 * waiting caller removes it.
	 */
	private final Map<Integer, CommonResponse<?, ?>> mResponses;

	public AsyncDbHandler() {
		// Bound to the main looper, so handleMessage and the on...Complete hooks run on the main
		// thread whichever thread started the request.
		super(Looper.getMainLooper());
		// Locks the class so that two handlers built at the same time create only one worker
		// thread.
		synchronized (AsyncDbHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("AsyncDbHandler");
				thread.start();
				sLooper = thread.getLooper();
			}
		}
		mThreadedHandler = createHandler(sLooper);
		mTokenGenerator = new AtomicInteger(0);
		mResponses = new HashMap<Integer, CommonResponse<?,?>>();
	}

	/**
	 * Subclasses can override this to supply their own handler on the shared worker looper.
	 */
	protected Handler createHandler(Looper looper) {
		return new WorkerHandler(looper);
	}

	protected class WorkerHandler extends Handler {

		/**
		 * Keeps the last failure other than SQLException seen on the worker thread.
		 */
		Throwable throwable = null;

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		/*
		 * Runs the request on the worker thread and hands the results back
		 * to the calling handler (or to a blocked caller).
		 */
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			final InfoHolder<?, ?> info = (InfoHolder<?, ?>) msg.obj;
			try {
				// The blocking bit is stripped, so the switch in performRequest sees only the
				// plain type, e.g. 0x12 becomes 0x02.
				performRequest(extractActualMessageType(msg.what), info);
			} catch (SQLException e) {
				// An SQLException fails only this request: it is stored for delivery and the
				// worker keeps serving messages.
				info.error = e;
			} catch (Throwable t) {
				// initCause attaches the real failure to the Throwable captured when the request
				// was built, so the stored error carries both the caller's stack and the worker's.
				info.error = info.initialCall.initCause(t);
				mInterrupted = true;
				throwable = t;
				// The finally block still runs after this return, and it now takes the interrupted
				// branch.
				return;
			} finally {
				// Once mInterrupted is true, every later message also takes this branch, so its
				// holder, still in mRequests, gets an error even if its own request succeeded.
				if (mInterrupted) {
					// Answers every pending request, including the one that just failed; requests
					// without an error of their own get the captured call-site Throwable.
					synchronized (mLock) {
						for (InfoHolder<?, ?> req : mRequests) {
							if (req.error == null) {
								req.error = info.initialCall;
							}
							// Each pending request is answered by the path that matches its own
							// message type.
							if (isBlocking(req.what)) {
								putResponse(req.token,
										req.getRespForBlockingRequest());
							} else {
								Message asyncMsg = Message.obtain();
								asyncMsg.what = req.what;
								asyncMsg.obj = req;
								req.handler.sendMessage(asyncMsg);
							}
						}
						mRequests.clear();

					}
					synchronized (AsyncDbHandler.class) {
						// Sets the worker thread's interrupt flag. Clearing sLooper makes the next
						// AsyncDbHandler start a new HandlerThread, while this instance keeps its
						// old worker handler.
						Thread.currentThread().interrupt();
						sLooper = null;
					}
				}else{
					// msg.what still carries the blocking bit: 0x12 goes to putResponse, and 0x02
					// is posted back to the main-thread handler.
					if (isBlocking(msg.what)) {
						putResponse(info.token, info.getRespForBlockingRequest());
					} else {
						Message asyncMsg = Message.obtain();
						asyncMsg.what = msg.what;
						asyncMsg.obj = info;
						info.handler.sendMessage(asyncMsg);
					}
					// The request leaves the pending set only after its answer has been delivered.
					removeRequest(info);
				}
			}
		}

		/**
		 * Writes the field that matches the type: data for a query, result for an insert, count
		 * for an update or delete, resp for a custom request. A type with no case leaves the
		 * holder unchanged.
		 */
		private <T, ID> void performRequest(int type, final InfoHolder<T, ID> info)
				throws SQLException, Exception {
			switch (type) {
			case MSG_QUERY: {
				info.data = info.dao.query(info.query.prepare());
				break;
			}
			case MSG_INSERT: {
				// ORMLite's createIfNotExists returns the existing row when one matches the
				// object's id; otherwise it inserts the object and returns it.
				info.result = info.dao.createIfNotExists(info.insert);
				break;
			}
			case MSG_UPDATE: {
				info.count = info.dao.update(info.update.prepare());
				break;
			}
			case MSG_DELETE: {
				info.count = info.dao.delete(info.delete.prepare());
				break;
			}
			case MSG_CUSTOM: {
				// callBatchTasks runs the custom request as a single batch on this dao.
				info.resp = info.dao
						.callBatchTasks(new Callable<CommonResponse<T, ID>>() {
							@Override
							public CommonResponse<T, ID> call()
									throws Exception {
								return info.request.request(info.dao);
							}
						});
				break;
			}
			}
		}
	}

	/**
	 * Called only for non-blocking requests. The error is not passed to the hooks, so a failed
	 * request arrives with its result field still at its default (null or 0).
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		final InfoHolder<?, ?> info = (InfoHolder<?, ?>) msg.obj;
		switch (msg.what) {
		case MSG_INSERT: {
			onInsertComplete(info.token, info.cookie, info.result);
			break;
		}
		case MSG_QUERY: {
			onQueryComplete(info.token, info.cookie, info.data);
			break;
		}
		case MSG_UPDATE: {
			onUpdateComplete(info.token, info.cookie, info.count);
			break;
		}
		case MSG_DELETE: {
			onDeleteComplete(info.token, info.cookie, info.count);
			break;
		}
		case MSG_CUSTOM: {
			onCustomRequestComplete(info.token, info.cookie, info.resp);
			break;
		}
		}
	}

	public final <T, ID> void startQuery(Dao<T, ID> dao,
			QueryBuilder<T, ID> query, int token, Object cookie) {
		sendQueryMessage(MSG_QUERY, dao, query, token, cookie);
	}

	/**
	 * The holder goes into the pending set before the post, so the worker finds it there if it
	 * fails while handling this message.
	 */
	private <T, ID> void sendQueryMessage(final int typeAndMarker,
			Dao<T, ID> dao, QueryBuilder<T, ID> query, int token, Object cookie) {
		Message msg = Message.obtain();
		msg.what = typeAndMarker;
		final InfoHolder<T, ID> holder = new InfoHolder<T, ID>(this, token,
				cookie, dao, query);
		msg.obj = holder;
		addRequest(typeAndMarker, holder);
		mThreadedHandler.sendMessage(msg);
	}

	private <T, ID> void addRequest(final int typeAndMarker,
			final InfoHolder<T, ID> holder) {
		synchronized (mLock) {
			holder.what = typeAndMarker;
			mRequests.add(holder);
		}
	}

	private <T, ID> void removeRequest(final InfoHolder<T, ID> holder) {
		synchronized (mLock) {
			mRequests.remove(holder);
		}
	}

	/**
	 * For example, MSG_QUERY 0x02 becomes 0x12.
	 */
	private static int markBlocking(int msg) {
		return msg | MSG_BLOCK_OFFSET;
	}

	/**
	 * Keeps the low four bits, e.g. 0x15 & 0xf = 0x05. This holds only while type codes stay below
	 * 0x10.
	 */
	private static int extractActualMessageType(int actualMsg) {
		return actualMsg & 0xf;
	}

	private static boolean isBlocking(int actualMsg) {
		return (actualMsg & MSG_BLOCK_OFFSET) == MSG_BLOCK_OFFSET;
	}

	public final <T, ID> void startUpdate(Dao<T, ID> dao,
			UpdateBuilder<T, ID> update, int token, Object cookie) {
		sendUpdateMessage(MSG_UPDATE, dao, update, token, cookie);
	}

	private <ID, T> void sendUpdateMessage(int typeAndMarker, Dao<T, ID> dao,
			UpdateBuilder<T, ID> update, int token, Object cookie) {
		Message msg = Message.obtain();
		msg.what = typeAndMarker;
		final InfoHolder<T, ID> holder = new InfoHolder<T, ID>(this, token,
				cookie, dao, update);
		msg.obj = holder;
		addRequest(typeAndMarker, holder);
		mThreadedHandler.sendMessage(msg);
	}

	public final <T, ID> void startDelete(Dao<T, ID> dao,
			DeleteBuilder<T, ID> delete, int token, Object cookie) {
		sendDeleteMessage(MSG_DELETE, dao, delete, token, cookie);
	}

	private <ID, T> void sendDeleteMessage(int typeAndMarker, Dao<T, ID> dao,
			DeleteBuilder<T, ID> delete, int token, Object cookie) {
		Message msg = Message.obtain();
		msg.what = typeAndMarker;
		final InfoHolder<T, ID> holder = new InfoHolder<T, ID>(this, token,
				cookie, dao, delete);
		msg.obj = holder;
		addRequest(typeAndMarker, holder);
		mThreadedHandler.sendMessage(msg);
	}

	public final <T, ID> void startInsert(Dao<T, ID> dao, T insert, int token,
			Object cookie) {
		sendInsertMessage(MSG_INSERT, dao, insert, token, cookie);
	}

	private <ID, T> void sendInsertMessage(int typeAndMarker, Dao<T, ID> dao,
			T insert, int token, Object cookie) {
		Message msg = Message.obtain();
		msg.what = typeAndMarker;
		final InfoHolder<T, ID> holder = new InfoHolder<T, ID>(this, token,
				cookie, dao, insert);
		msg.obj = holder;
		addRequest(typeAndMarker, holder);
		mThreadedHandler.sendMessage(msg);
	}

	public final <T, ID> void startCustomRequest(Dao<T, ID> dao,
			CustomRequest<T, ID> request, int token, Object cookie) {
		sendCustomMessage(MSG_CUSTOM, dao, request, token, cookie);
	}

	private <ID, T> void sendCustomMessage(int typeAndMarker, Dao<T, ID> dao,
			CustomRequest<T, ID> request, int token, Object cookie) {
		Message msg = Message.obtain();
		msg.what = typeAndMarker;
		final InfoHolder<T, ID> holder = new InfoHolder<T, ID>(this, token,
				cookie, dao, request);
		msg.obj = holder;
		addRequest(typeAndMarker, holder);
		mThreadedHandler.sendMessage(msg);
	}

	/**
	 * Empty hooks for subclasses, each called with the caller's token and cookie.
	 */
	protected void onQueryComplete(int token, Object cookie, List<?> result) {
	}

	protected void onUpdateComplete(int token, Object cookie, int count) {
	}

	protected void onDeleteComplete(int token, Object cookie, int count) {
	}

	protected void onInsertComplete(int token, Object cookie, Object o) {
	}

	protected void onCustomRequestComplete(int token, Object cookie,
			CommonResponse<?, ?> resp) {
	}

	/** Blocking methods **/

	public <T, ID> List<T> queryBlocking(Dao<T, ID> dao,
			QueryBuilder<T, ID> query)
					throws IllegalStateException, SQLException,
					InterruptedException {
		// Fails at once if this handler's worker has already broken, instead of waiting for an
		// answer.
		checkWorkThreadInterruptedStatus();
		final int token = mTokenGenerator.incrementAndGet();
		sendQueryMessage(markBlocking(MSG_QUERY), dao, query, token, null);
		// Waits on mLock until the worker posts an answer under this token.
		final CommonResponse<T, ID> resp = getResponseBlocking(token);
		if (resp.exception != null) {
			// An SQLException is rethrown wrapped with the dao class and the SQL text; any other
			// stored error becomes an IllegalStateException.
			if (resp.exception instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query with dao "
						+ dao.getDataClass().getSimpleName() + " and query "
						+ query.prepareStatementString(), resp.exception);
			} else {
				throw createIllegalStateException(
						"Interrupted query with dao "
								+ dao.getDataClass().getSimpleName()
								+ " and query " + query.prepareStatementString(),
						resp.exception);
			}
		} else {
			return resp.getList();
		}
	}

	private static final IllegalStateException createIllegalStateException(
			String message, Throwable cause) {
		// On SDK above 9 the exception carries only the message; on older versions the cause is
		// attached through initCause.
		return android.os.Build.VERSION.SDK_INT > 9 ? new IllegalStateException(
				message) : (IllegalStateException) new IllegalStateException(
						message).initCause(cause);
	}

	public <T, ID> int updateBlocking(Dao<T, ID> dao,
			UpdateBuilder<T, ID> update)
					throws IllegalStateException, SQLException,
					InterruptedException {
		checkWorkThreadInterruptedStatus();
		final int token = mTokenGenerator.incrementAndGet();
		sendUpdateMessage(markBlocking(MSG_UPDATE), dao, update, token, null);
		final CommonResponse<T, ID> resp = getResponseBlocking(token);
		if (resp.exception != null) {
			if (resp.exception instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query with dao "
						+ dao.getDataClass().getSimpleName() + " and query "
						+ update.prepareStatementString(), resp.exception);
			} else {
				throw createIllegalStateException(
						"Interrupted query with dao "
								+ dao.getDataClass().getSimpleName()
								+ " and query " + update, resp.exception);
			}
		} else {
			// For an update the count comes from the holder's count field, which dao.update filled
			// in.
			return resp.getCount();
		}
	}

	public <T, ID> int deleteBlocking(Dao<T, ID> dao,
			DeleteBuilder<T, ID> delete)
					throws IllegalStateException, SQLException,
					InterruptedException {
		checkWorkThreadInterruptedStatus();
		final int token = mTokenGenerator.incrementAndGet();
		sendDeleteMessage(markBlocking(MSG_DELETE), dao, delete, token, null);
		final CommonResponse<T, ID> resp = getResponseBlocking(token);
		if (resp.exception != null) {
			if (resp.exception instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query with dao "
						+ dao.getDataClass().getSimpleName() + " and query "
						+ delete.prepareStatementString(), resp.exception);
			} else {
				throw createIllegalStateException(
						"Interrupted query with dao "
								+ dao.getDataClass().getSimpleName()
								+ " and query " + delete, resp.exception);
			}
		} else {
			return resp.getCount();
		}
	}

	public <T, ID> T insertBlocking(Dao<T, ID> dao, T insert)
			throws IllegalStateException, SQLException, InterruptedException {
		checkWorkThreadInterruptedStatus();
		final int token = mTokenGenerator.incrementAndGet();
		sendInsertMessage(markBlocking(MSG_INSERT), dao, insert, token, null);
		final CommonResponse<T, ID> resp = getResponseBlocking(token);

		if (resp.exception != null) {
			if (resp.exception instanceof SQLException) {
				throw createSqlExceptionCompat("Can't query with dao "
						+ dao.getDataClass().getSimpleName() + " and query "
						+ insert, resp.exception);
			} else {
				throw createIllegalStateException(
						"Interrupted query with dao "
								+ dao.getDataClass().getSimpleName()
								+ " and query " + insert, resp.exception);
			}
		} else {
			// Returns the holder's result, which is the object that createIfNotExists returned.
			return resp.getItem();
		}
	}

	public <T, ID> CommonResponse<T, ID> customRequestBlocking(Dao<T, ID> dao,
			CustomRequest<T, ID> request)
					throws IllegalStateException, InterruptedException {
		checkWorkThreadInterruptedStatus();
		final int token = mTokenGenerator.incrementAndGet();
		sendCustomMessage(markBlocking(MSG_CUSTOM), dao, request, token, null);
		// Returns the response as it is, so callers must check isFailed or getError; an SQL or
		// worker failure appears there and is not thrown.
		return getResponseBlocking(token);
	}

	/** Blocking methods end **/

	private <T, ID> CommonResponse<T, ID> getResponseBlocking(int token)
			throws InterruptedException {
		// wait releases mLock so that the worker's putResponse can get in. The loop re-checks
		// because notifyAll also wakes callers waiting on other tokens.
		synchronized (mLock) {
			while (!hasRespond(token)) {
				mLock.wait();
			}
			return this.<T, ID> retrieveResponse(token);
		}
	}

	private <T, ID> CommonResponse<T, ID> retrieveResponse(int token) {
		synchronized (mLock) {
			// Removing the entry means each answer is taken only once and the map does not grow.
			return (CommonResponse<T, ID>) mResponses.remove(token);
		}
	}

	private boolean hasRespond(int token) {
		synchronized (mLock) {
			return mResponses.containsKey(token);
		}
	}

	private void putResponse(int token, CommonResponse<?, ?> resp) {
		synchronized (mLock) {
			mResponses.put(token, resp);
			// notifyAll is used because several callers may be waiting on different tokens.
			mLock.notifyAll();
		}
	}

	/** Holders **/
	public interface CustomRequest<T, ID> {
		/**
		 * Runs on the worker thread inside a dao batch; the response it returns becomes the result
		 * on both the callback and the blocking path.
		 */
		CommonResponse<T, ID> request(Dao<T, ID> dao);
	}

	/**
	 * Result carrier whose fields are final; fields a request does not use stay null or 0.
	 */
	public static class CommonResponse<T, ID> {
		private final List<T> list;

		private final int count;

		private final T item;

		private final Object obj;

		private final Throwable exception;

		public CommonResponse(List<T> list, int count, T item, Object obj,
				Throwable exception) {
			super();
			this.list = list;
			this.count = count;
			this.item = item;
			this.obj = obj;
			this.exception = exception;

		}

		public CommonResponse(List<T> list, int count, Object obj) {
			this(list, count, null, obj, null);
		}

		public CommonResponse(List<T> list) {
			this(list, 0, null);
		}

		public CommonResponse(int count) {
			this(null, count, null);
		}

		public CommonResponse(Object obj) {
			this(null, 0, obj);
		}

		public CommonResponse(T item, int count) {
			this(null, count, item, null, null);
		}

		public CommonResponse(Exception e) {
			this(null, 0, null, null, e);
		}

		public List<T> getList() {
			return list;
		}

		public int getCount() {
			return count;
		}

		public Object getObj() {
			return obj;
		}

		public T getItem() {
			return item;
		}

		public Throwable getError() {
			return exception;
		}

		public boolean isFailed() {
			return exception != null;
		}
	}

	/**
	 * Per-request state passed between caller and worker. Inputs are final; the worker writes the
	 * output fields, and they are read after the handoff by the main thread or by the waiting
	 * caller.
	 */
	private static class InfoHolder<T, ID> {

		final int token;

		final Handler handler;

		final Object cookie;

		final Dao<T, ID> dao;

		final QueryBuilder<T, ID> query;

		final UpdateBuilder<T, ID> update;

		final DeleteBuilder<T, ID> delete;

		final T insert;

		final CustomRequest<T, ID> request;

		List<T> data;

		int count;

		T result;

		CommonResponse<T, ID> resp;

		Throwable error;

		Throwable initialCall;

		/**
		 * Type code including the blocking bit, set under mLock in addRequest; the interrupted
		 * branch uses it to choose each request's delivery path.
		 */
		int what;

		public InfoHolder(Handler handler, int token, Object cookie,
				Dao<T, ID> dao, QueryBuilder<T, ID> query,
				UpdateBuilder<T, ID> update, DeleteBuilder<T, ID> delete,
				T insert, CustomRequest<T, ID> request) {
			this.handler = handler;
			this.token = token;
			this.cookie = cookie;
			this.dao = dao;
			this.query = query;
			this.update = update;
			this.delete = delete;
			this.insert = insert;
			this.request = request;
			// Captures the stack of the thread that built the request; it becomes the error when
			// the worker fails.
			initialCall = new Throwable();
		}

		/**
		 * Builds the answer for a blocking call; the holder's own error takes precedence over the
		 * error inside a custom response.
		 */
		private CommonResponse<?, ?> getRespForBlockingRequest() {
			// If no custom response was stored, resp is null and becomes the obj argument, so obj
			// is null. Otherwise list, count, item, obj and error come from the custom response.
			return resp == null ? new CommonResponse<T, ID>(data, count,
					result, resp, error) : new CommonResponse<T, ID>(resp.list,
							resp.count, resp.item, resp.obj,
							error != null ? error : resp.exception);
		}

		public InfoHolder(Handler handler, int token, Object cookie,
				Dao<T, ID> dao, QueryBuilder<T, ID> query) {
			this(handler, token, cookie, dao, query, null, null, null, null);
		}

		public InfoHolder(Handler handler, int token, Object cookie,
				Dao<T, ID> dao, UpdateBuilder<T, ID> update) {
			this(handler, token, cookie, dao, null, update, null, null, null);
		}

		public InfoHolder(Handler handler, int token, Object cookie,
				Dao<T, ID> dao, DeleteBuilder<T, ID> delete) {
			this(handler, token, cookie, dao, null, null, delete, null, null);
		}

		public InfoHolder(Handler handler, int token, Object cookie,
				Dao<T, ID> dao, T insert) {
			this(handler, token, cookie, dao, null, null, null, insert, null);
		}

		public InfoHolder(Handler handler, int token, Object cookie,
				Dao<T, ID> dao, CustomRequest<T, ID> request) {
			this(handler, token, cookie, dao, null, null, null, null, request);
		}
	}

	/**
	 * checks if work thread has failed
	 * 
	 * @throws IllegalStateException
	 *             if the work thread was interrupted by an error.
	 */
	private void checkWorkThreadInterruptedStatus()
			throws IllegalStateException {
		// Only this instance's flag is checked, so a handler created after the failure starts
		// usable on a new worker thread.
		if (mInterrupted) {
			throw new IllegalStateException("work thread Interrupted");
		}
	}

	private static final SQLException createSqlExceptionCompat(String message,
			Throwable cause) {
		// On SDK above 9 the two-argument constructor sets the cause; older versions attach it
		// through initCause.
		return android.os.Build.VERSION.SDK_INT > 9 ? new SQLException(message,
				cause) : (SQLException) new SQLException(message).initCause(cause);
	}
}
